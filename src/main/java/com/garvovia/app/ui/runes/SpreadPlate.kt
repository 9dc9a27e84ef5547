/*
 * Renders the three-rune spread section inside a parent column, with all state held in
 * MutableState holders owned by the caller; this code reads them during composition and writes
 * them only from UI callbacks. The draw button sets busy and launches fetchSpread on the supplied
 * scope with spread, reading, error and busy. Once spread holds a list, each rune becomes a
 * tappable card that stores itself in open. Below the cards, plus decides between a pill
 * navigating to the "plus" route, the reading text, or a button launching interpretSpread.
 */
package com.garvovia.app.ui.runes

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.garvovia.app.data.Api
import com.garvovia.app.data.Rune
import com.garvovia.app.ui.components.*
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Spread card details + reading (plus-gated). */
@Composable
internal fun ColumnScope.SpreadPlate(
    scope: CoroutineScope,
    api: Api,
    question: MutableState<String>,
    spread: MutableState<List<Rune>?>,
    busy: MutableState<Boolean>,
    reading: MutableState<String?>,
    error: MutableState<String?>,
    readingBusy: MutableState<Boolean>,
    plus: Boolean,
    open: MutableState<Rune?>,
    nav: NavController,
) {
    Text("Расклад из трёх рун", style = Type.h2)
    // Every edit keeps only the first 300 characters, so longer pasted text is cut rather than
    // rejected.
    Field("Вопрос", question.value, { question.value = it.take(300) },
        placeholder = "Твой вопрос рунам")
    // Reading spread once keeps the button label and the card row on the same value within one
    // composition.
    val s = spread.value
    // busy is set before launching so the button shows loading at once; the label changes once any
    // spread exists.
    CtaButton(if (s == null) "Вытянуть три руны" else "Вытянуть ещё раз",
        { busy.value = true; scope.launch { loadSpread(api, spread, reading, error, busy) } },
        busy = busy.value)
    ErrorText(error.value)
    s?.let { list ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            list.forEachIndexed { i, rune ->
                // staggered deal: each card flips in from edge-on
                val flip = remember(rune.id) { Animatable(90f) }
                // The Animatable is remembered and this effect keyed on rune.id, so a redraw with
                // new runes restarts each card at 90 degrees, while recomposition with the same
                // runes keeps it at 0.
                LaunchedEffect(rune.id) {
                    // For i = 0, 1, 2 the turns start at 0, 160 and 320 ms and each lasts 460 ms,
                    // so the last card settles at 780 ms.
                    delay(i * 160L)
                    flip.animateTo(0f, tween(460, easing = FastOutSlowInEasing))
                }
                // graphicsLayer comes before clip and background, so the whole card, shape and
                // fill included, rotates; weight(1f) splits the width equally after the 8 dp gaps.
                Column(
                    modifier = Modifier.weight(1f)
                        .graphicsLayer { rotationY = flip.value }
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color(0xFF152240))
                        .clickable { open.value = rune }
                        .padding(horizontal = 4.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Caps(rune.position ?: "", color = Palette.gold)
                    RuneStone(rune, size = 54.dp, reversed = rune.reversedNow)
                    Text(rune.name, style = Type.bodyInk.copy(fontWeight = FontWeight.SemiBold))
                    Text(rune.keyword, style = Type.caption, textAlign = TextAlign.Center)
                }
            }
        }

        // Without plus the upsell always shows, even if a reading exists; with plus the stored
        // reading wins over the interpret button.
        if (!plus) {
            GhostPill(
                "Толкование расклада — в GarvoVia Плюс",
                onClick = { nav.navigate("plus") },
                Modifier,
                true
            )
        } else if (reading.value != null) {
            // Splitting on runs of newlines turns "A\n\nB" into two paragraphs, and blank pieces
            // are dropped.
            reading.value!!.split(Regex("\n+"))
                .filter { it.isNotBlank() }
                .forEach { p -> Text(p, style = Type.bodyInk) }
        } else {
            // The list passed is the spread shown above, so the reading matches the cards on
            // screen.
            CtaButton("Истолковать расклад",
                { readingBusy.value = true; scope.launch { readRunes(api, list, question, reading, error, readingBusy) } },
                busy = readingBusy.value)
        }
    }
}
