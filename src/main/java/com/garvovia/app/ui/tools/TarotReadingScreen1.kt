package com.garvovia.app.ui.tools

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.garvovia.app.data.Api
import com.garvovia.app.data.Me
import com.garvovia.app.data.TarotReading
import com.garvovia.app.ui.components.AiBox
import com.garvovia.app.ui.components.ErrorText
import com.garvovia.app.ui.components.GhostPill
import com.garvovia.app.ui.components.OutlineButton
import com.garvovia.app.ui.components.Panel
import com.garvovia.app.ui.components.Remote
import com.garvovia.app.ui.components.Show
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ColumnScope.TarotReadingScreen(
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
    error: MutableState<String>,
) {
    // Without a reading, Show(remote) renders the remote's state with empty content, and the early
    // return keeps everything below from touching a null reading.
    if (reading == null) {
        Show(remote) { }
        return
    }
    // The demo notice appears only on a locked reading in demo mode.
    if (reading.locked && reading.demoMode) {
        Text(
            "Демо-режим: оплата не производится, деньги не списываются",
            style = Type.small.copy(color = Palette.gold),
        )
    }
    // A blank subtitle falls back to a generic heading.
    Text(reading.spread.subtitle.ifBlank { "Расклад Таро" }, style = Type.small)
    Text(reading.spread.title, style = Type.h1)
    // A null or blank question adds no line.
    reading.question?.takeIf { it.isNotBlank() }?.let { Text("«$it»", style = Type.verdict) }
    // Сигнификатор показывается, только если он есть у расклада.
    reading.significator?.let { sig ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(
                model = api.url(sig.image),
                contentDescription = null,
                modifier = Modifier
                    .size(44.dp, 44.dp / 0.67114097f)
                    .clip(RoundedCornerShape(4.dp)),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(10.dp))
            Text("Сигнификатор: ${sig.title}", style = Type.small)
        }
    }
    Layout(reading)

    AiBox(me, "tarot", reading.id, version.intValue)

    reading.positions.forEachIndexed { i, pos ->
        Panel { PositionCard(pos, reading, i) }
    }

    if (reading.locked) {
        Panel { LockedPanel(me, reading, paying) }
    }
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
        GhostPill("Исходный расклад", onClick = { onOpen(reading.refinedFrom) })
    } else if (reading.refinedId != null) {
        GhostPill("Открыть уточнение", onClick = { onOpen(reading.refinedId) })
    } else if (reading.canRefine) {
        Text(
            "Если итоговая карта неясна, Уэйт советует разложить колоду заново один раз: итоговая карта станет сигнификатором и покажет подробнее, «что придёт».",
            style = Type.small,
        )
        OutlineButton(
            "Уточнить итог по Уэйту",
            onClick = {
                busy.value = true
                scope.launch { refineReading(onOpen, api, reading, error, busy) }
            },
            enabled = !busy.value,
        )
    }
    ErrorText(error.value)
    OutlineButton("Новый расклад", onClick = onBack)
    Text(
        "Таро — инструмент для размышления о себе и ситуации. Это не предсказание будущего " +
            "и не замена консультации врача, психолога, юриста или финансового специалиста.",
        style = Type.small,
    )
}
