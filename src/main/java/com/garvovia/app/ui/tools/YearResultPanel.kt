/*
 * Lays out one YearResult in a left-aligned column: the year heading, number and title, the
 * archetype in the accent colour, each body paragraph, then a card image and an action row. The
 * actions get a callback that writes into a local error state. ErrorText, placed under the
 * buttons, reads that state, so any failure the actions report appears below them.
 */
package com.garvovia.app.ui.tools

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import coil.compose.AsyncImage

import com.garvovia.app.data.Api
import com.garvovia.app.data.YearResult
import com.garvovia.app.ui.components.Actions
import com.garvovia.app.ui.components.ErrorText
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type

import kotlinx.coroutines.CoroutineScope

@Composable
fun ColumnScope.YearResultPanel(
    result: YearResult,
    api: Api,
    scope: CoroutineScope,
    context: Context,
    controller: NavController,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Text("Твой ${result.year} год", style = Type.small)
        Text("${result.number} — ${result.title}", style = Type.h2)
        Text("«${result.archetype}»", style = Type.small.copy(color = Palette.accentHi))
        result.text.forEach { Text(it, style = Type.body) }
        // The share block's card is used first. It falls back to result.card when share is null or
        // its card is null.
        val card = result.share?.card ?: result.card
        // The image takes 70% of the column width and is centred within this inner column. Its
        // width-to-height ratio is 0.8, so a width of 280 dp gives a height of 350 dp. Corners are
        // clipped to 16 dp.
        AsyncImage(
            model = api.url(card),
            contentDescription = "Карточка: мой ${result.year} год — ${result.number}, ${result.title}",
            modifier = Modifier.padding(top = 6.dp).fillMaxWidth(0.7f).align(Alignment.CenterHorizontally)
                .aspectRatio(0.8f).clip(RoundedCornerShape(16.dp)),
        )
        // The error starts as null, and only YearShareActions changes it.
        val error = remember { mutableStateOf<String?>(null) }
        Actions(Modifier.padding(top = 4.dp)) {
            YearShareActions(result, scope, context, controller, error)
        }
        ErrorText(error.value)
    }
}
