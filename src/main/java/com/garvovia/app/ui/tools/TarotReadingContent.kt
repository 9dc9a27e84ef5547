/*
 * Renders one tarot reading inside a column: a header, the optional significator, the spread
 * layout, the AI box, one panel per position, the paywall and summary, links between a reading and
 * its refinement, a re-ask in another spread, and a disclaimer. All mutable state is owned by the
 * caller and passed in. Here `paying` is only set to true, `busy` and `error` are written around
 * network calls, and `version` is only read. Navigation happens through `onOpen` with a reading id
 * or through `onBack`. The private helpers each fill one panel from the reading they are given.
 */
package com.garvovia.app.ui.tools

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.garvovia.app.data.Api
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.Me
import com.garvovia.app.data.TarotPosition
import com.garvovia.app.data.TarotReading
import com.garvovia.app.ui.components.AiBox
import com.garvovia.app.ui.components.ErrorText
import com.garvovia.app.ui.components.GhostPill
import com.garvovia.app.ui.components.OutlineButton
import com.garvovia.app.ui.components.Panel
import com.garvovia.app.ui.components.PrimaryButton
import com.garvovia.app.ui.components.Remote
import com.garvovia.app.ui.components.SecondaryButton
import com.garvovia.app.ui.components.Show
import com.garvovia.app.ui.components.priceText
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Composable
internal fun ColumnScope.TarotReadingContent(
    reading: TarotReading?,
    remote: Remote<TarotReading>,
    me: Me,
    onOpen: (String) -> Unit,
    scope: CoroutineScope,
    api: Api,
    onBack: () -> Unit,
    version: MutableIntState,
    paying: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // Without a reading, remote.Show renders the remote's state with empty content, and the early
    // return keeps everything below from touching a null reading.
    if (reading == null) {
        remote.Show { }
        return
    }
    // The demo notice appears only while the reading is still locked, because that is when a
    // payment prompt is visible.
    if (reading.locked && reading.demoMode) {
        Text(
            "Демо-режим: оплата не производится, деньги не списываются",
            style = Type.small.copy(color = Palette.gold),
        )
    }
    // A blank subtitle falls back to the generic heading, so the slot above the title is never
    // empty.
    Text(reading.spread.subtitle.ifBlank { "Расклад Таро" }, style = Type.small)
    Text(reading.spread.title, style = Type.h1)
    // The question is quoted only when it is non-null and not blank, so an empty or whitespace
    // question shows nothing.
    reading.question?.takeIf { it.isNotBlank() }?.let { Text("«$it»", style = Type.verdict) }
    // Сигнификатор показывается, только если он есть у расклада.
    reading.significator?.let { sig ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The height is derived from the 44 dp width divided by CARD_RATIO, and Crop fills
            // that box.
            AsyncImage(
                model = api.url(sig.image),
                contentDescription = null,
                modifier = Modifier
                    .size(44.dp, 44.dp / CARD_RATIO)
                    .clip(RoundedCornerShape(4.dp)),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(10.dp))
            Text("Сигнификатор: ${sig.title}", style = Type.small)
        }
    }
    SpreadLayout(reading)

    // The caller's version counter is passed as a plain value, so AiBox receives a new argument
    // whenever the caller increments it.
    AiBox(me, "tarot", reading.id, version.intValue)

    // The index is passed so that PositionCard can number positions starting from 1.
    reading.positions.forEachIndexed { i, pos ->
        Panel { PositionCard(pos, reading, i) }
    }

    if (reading.locked) {
        Panel { LockedPanel(me, reading, paying) }
    }
    // The summary does not depend on the lock and shows whenever the server sent any lines.
    if (reading.summary.isNotEmpty()) {
        Panel { SummaryPanel(reading) }
    }

    // Ссылки между раскладами: refinedFrom ведёт в исходный расклад,
    // refinedId — в уже сделанное уточнение.
    if (reading.refinedFrom != null) {
        Text(
            "Это уточнение по Уэйту: колода разложена заново, сигнификатор — итоговая карта прошлого расклада. Уточнение делается один раз.",
            style = Type.small,
        )
        // The branches are ordered so that a refinement shows only its back-link, a refined
        // original shows only its forward link, and the refine button appears only when neither
        // link exists. This is what keeps refinement to a single time.
        GhostPill("Исходный расклад", onClick = { onOpen(reading.refinedFrom) })
    } else if (reading.refinedId != null) {
        GhostPill("Открыть уточнение", onClick = { onOpen(reading.refinedId) })
    } else if (reading.canRefine) {
        Text(
            "Если итоговая карта неясна, Уэйт советует разложить колоду заново один раз: итоговая карта станет сигнификатором и покажет подробнее, «что придёт».",
            style = Type.small,
        )
        // `busy` is set before the coroutine starts, so this button and the clarify button disable
        // on the very next recomposition. `busy` and `error` are handed on to refineTarotReading.
        OutlineButton(
            "Уточнить итог по Уэйту",
            onClick = {
                busy.value = true
                scope.launch { refineTarotReading(onOpen, api, reading, error, busy) }
            },
            enabled = !busy.value,
        )
    }
    // A demo user counts as paid even when the reading's status is not "paid".
    val paid = reading.status == "paid" || me.demo
    // Re-asking is offered only for three-position readings whose spread id is not "card", and
    // only once paid.
    if (reading.positions.size == 3 && reading.spread.id != "card" && paid) {
        // Spread "three" switches to "russian", and any other id switches to "three". For example,
        // a "russian" reading offers "three".
        val alt = if (reading.spread.id == "three") "russian" else "three"
        Text("Эту же ситуацию можно посмотреть в другом раскладе: кнопка ниже спросит у колоды ещё раз.",
            style = Type.small, modifier = Modifier.padding(top = 10.dp))
        // Clearing the previous error on click means a stale message never sits beside a new
        // attempt, and the finally block re-enables the buttons on every outcome.
        SecondaryButton(if (alt == "russian") "Верх/низ — русский три карты" else "Прошлое-настоящее-будущее", onClick = {
            busy.value = true; error.value = null
            scope.launch {
                try {
                    val next = api.decode(TarotReading.serializer(),
                        api.post("/api/tarot/readings/${reading.id}/clarify", buildJsonObject { put("spread", alt) }))
                    // If the response decodes with an empty id, the screen stays where it is and
                    // shows no error.
                    if (next.id.isNotEmpty()) onOpen(next.id)
                } catch (e: Throwable) {
                    // A 402 maps to a shortage of ✦ and a 401 asks the user to sign in. Every
                    // other failure, including non-API exceptions, gets the generic retry message.
                    error.value = when {
                        e is ApiError && e.status == 402 -> "Не хватает ✦"
                        e is ApiError && e.status == 401 -> "Нужен вход в аккаунт"
                        else -> "Не вышло, попробуй ещё раз"
                    }
                } finally { busy.value = false }
            }
        }, enabled = !busy.value)
    }
    // Both the refine and the clarify actions write to this shared error slot.
    ErrorText(error.value)
    OutlineButton("Новый расклад", onClick = onBack)
    Text(
        "Таро — инструмент для размышления о себе и ситуации. Это не предсказание будущего " +
            "и не замена консультации врача, психолога, юриста или финансового специалиста.",
        style = Type.small,
    )
}

/** Одна позиция расклада: карта, её место и, когда расклад открыт, толкование. */
@Composable
private fun PositionCard(pos: TarotPosition, reading: TarotReading, i: Int) {
    Row(verticalAlignment = Alignment.Top) {
        TarotCardImage(pos.card, 64.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // Numbering is one-based, so index 0 displays as "1.".
            Text("${i + 1}. ${pos.title}", style = Type.label)
            Text(cardName(pos.card), style = Type.h3)
            Text(pos.card.keys.joinToString(" · "), style = Type.small.copy(color = Palette.accent))
        }
    }
    // A locked reading shows only the cards; the texts open with the interpretation.
    if (!reading.locked) {
        Spacer(Modifier.height(10.dp))
        // The interpretation text and the card meaning are each optional: an empty text or a null
        // meaning is simply skipped.
        if (pos.text.isNotEmpty()) Text(pos.text, style = Type.body)
        pos.card.meaning?.let { Text(it, style = Type.small.copy(color = Palette.ink2), modifier = Modifier.padding(top = 6.dp)) }
    }
}

/** Итог расклада — по абзацу на строку. */
@Composable
private fun SummaryPanel(reading: TarotReading) {
    Text("Итог", style = Type.h2)
    // Each summary string becomes its own paragraph, with 8 dp above it.
    reading.summary.forEach { Text(it, style = Type.body, modifier = Modifier.padding(top = 8.dp)) }
}

/** Закрытое толкование: цена и кнопка, открывающая оплату. */
@Composable
private fun LockedPanel(me: Me, reading: TarotReading, paying: MutableState<Boolean>) {
    // A missing price is shown as priceText of 0. The click only raises `paying`, and the caller
    // decides what opening payment means.
    PrimaryButton("Открыть толкование — ${priceText(me, reading.price ?: 0)}", onClick = { paying.value = true })
    Text("Разложить карты бесплатно можно всегда — заплатить остаётся за то, чтобы открыть их значение.",
        style = Type.small, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 6.dp))
}
