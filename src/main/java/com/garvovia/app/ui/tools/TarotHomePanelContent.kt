/*
 * Renders the tarot question panel as a Column content lambda: one selectable card per configured
 * spread, an optional question field and, for the "celtic" spread only, an optional significator
 * picker (person, then suit, with a card preview), followed by an error line and the submit
 * button. Every choice lives in a MutableState supplied by the caller, so each write here triggers
 * recomposition. The button hands those same holders to requestTarotReading, which runs in the
 * caller's scope.
 */
package com.garvovia.app.ui.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.garvovia.app.data.Api
import com.garvovia.app.data.Me
import com.garvovia.app.data.TarotConfig
import com.garvovia.app.ui.components.CtaButton
import com.garvovia.app.ui.components.ErrorText
import com.garvovia.app.ui.components.Field
import com.garvovia.app.ui.components.priceText
import com.garvovia.app.ui.practices.Toggle
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Расклад на вопрос — спрашиваем вопрос и, в кельтском кресте, «кто спрашивает». */
private class TarotHomePanelContent(
    private val config: TarotConfig,
    private val scope: CoroutineScope,
    private val api: Api,
    private val onReading: (String) -> Unit,
    private val spread: MutableState<String>,
    private val me: Me,
    private val question: MutableState<String>,
    private val person: MutableState<String?>,
    private val suit: MutableState<String?>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun ColumnScope.invoke() {
        Text("Расклад на вопрос", style = Type.h2)
        Spacer(Modifier.height(6.dp))
        Text(
            "Сформулируй вопрос — коротко и о себе. Можно и без вопроса: тогда расклад покажет общую картину.",
            style = Type.small,
        )
        Spacer(Modifier.height(12.dp))
        // Each entry splits into the key stored in spread and the details n. Tapping a card writes
        // its key, and the card whose key equals spread.value gets the active background and
        // accent border.
        config.spreads.forEach { (key, n) ->
            val active = spread.value == key
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 10.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (active) Palette.tabActive else Palette.fieldBg)
                    .border(1.dp, if (active) Palette.accent else Palette.line, RoundedCornerShape(14.dp))
                    .clickable { spread.value = key }
                    .padding(14.dp),
            ) {
                Text(n.title, style = Type.h3)
                // Only a count of exactly 3 takes "карты"; any other count takes "карт", so 10
                // positions read "10 карт".
                Text("${n.subtitle}. ${n.positions.size} ${if (n.positions.size == 3) "карты" else "карт"}.", style = Type.small)
                // Paid spreads show the price formatted by priceText for this user in the accent
                // colour; free ones show "Бесплатно" in the ok colour.
                Text(
                    if (n.paid) "Толкование — ${priceText(me, n.price)}" else "Бесплатно",
                    style = Type.label.copy(color = if (n.paid) Palette.accent else Palette.ok),
                )
            }
        }
        /** Необязательно: можно и без вопроса — тогда расклад о текущей картине. */
        Field("Вопрос необязательно", question.value) { question.value = it.take(200) }
        // Leaving the celtic spread only hides this block; person and suit keep their values in
        // state.
        if (spread.value == "celtic") {
            Text("Сигнификатор по Уэйту необязательно", style = Type.h3)
            Spacer(Modifier.height(4.dp))
            Text(
                "Уэйт начинал «Кельтский крест» с карты, которая обозначает спрашивающего. Она кладётся на стол и не участвует в раскладе.",
                style = Type.small,
            )
            Spacer(Modifier.height(10.dp))
            Text("Кто спрашивает", style = Type.label)
            Spacer(Modifier.height(6.dp))
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // A null person means no significator. Choosing this option leaves suit as it was.
                Toggle("Без сигнификатора", person.value == null) { person.value = null }
                PERSONS.forEach { (key, label) ->
                    Toggle(label, person.value == key) {
                        person.value = key
                        // The first person chosen seeds suit with the first look's suit so the
                        // preview can appear at once. If looks is empty, suit stays null and no
                        // preview is shown.
                        if (suit.value == null) suit.value = config.significator.looks.firstOrNull()?.suit
                    }
                }
            }
            if (person.value != null) {
                Spacer(Modifier.height(10.dp))
                Text("Внешность — масть", style = Type.label)
                Spacer(Modifier.height(6.dp))
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    config.significator.looks.forEach { look ->
                        val who = SUITS[look.suit]
                        Toggle("$who: ${look.text.lowercase()}", suit.value == look.suit) { suit.value = look.suit }
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text(config.significator.note, style = Type.small)
                /** Сигнификатор — придворная карта той же масти, так что на неё можно и посмотреть: рядом с выбором появляется её картинка. */
                val rank = PERSON_RANK[person.value]
                if (rank != null && suit.value != null) {
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The image path is built as /static/tarot/<suit>-<rank>.webp. It is 56dp
                        // wide and about 83.4dp tall (56 / 0.67114097), cropped to fill that box.
                        AsyncImage(
                            model = api.url("/static/tarot/${suit.value}-$rank.webp"),
                            contentDescription = null,
                            modifier = Modifier.size(56.dp, 56.dp / 0.67114097f).clip(RoundedCornerShape(5.dp)),
                            contentScale = ContentScale.Crop,
                        )
                        Spacer(Modifier.width(12.dp))
                        // The caption joins the rank label from COURT with the suit label from
                        // SUIT_GEN.
                        Text("${COURT[rank]} ${SUIT_GEN[suit.value]}", style = Type.h3)
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
        }
        // Shows whatever error is stored; the submit click clears it before each new request.
        ErrorText(error.value)
        // busy is set to true and the error cleared before launching, so the button receives the
        // busy flag on the next recomposition while requestTarotReading works with the same state
        // holders.
        CtaButton("Разложить карты", onClick = {
            busy.value = true
            error.value = null
            scope.launch { requestTarotReading(api, onReading, spread, question, person, suit, error, busy) }
        }, busy = busy.value)
    }
}
