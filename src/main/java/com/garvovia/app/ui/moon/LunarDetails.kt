/*
 * Stacks four sections 8dp apart, each passed to Part as a list of (range, heading, text) triples.
 * Ranges for lunar days, nakshatras and signs come from span, given every start time in that list
 * and the item's index.
 */
package com.garvovia.app.ui.moon

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.garvovia.app.data.MoonDayInfo

/** Day details: lunar day, nakshatra, moon sign and the day's ruler;
 *  each range comes from span() over the parts' start times. */
@Composable
internal fun AnimatedVisibilityScope.LunarDetails(d: MoonDayInfo) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Lunar day headings read like "3-й — name".
        Part(
            "Лунный день",
            d.lunarDays.mapIndexed { i, x ->
                Triple(span(d.lunarDays.map { it.from }, i), "${x.day}-й — ${x.name}", x.text)
            },
        )
        Part(
            "Накшатра",
            d.nakshatras.mapIndexed { i, x ->
                Triple(span(d.nakshatras.map { it.from }, i), x.name, x.text)
            },
        )
        // Only the last sign carries signText; with two signs the first gets "" and the second
        // gets signText.
        Part(
            "Знак зодиака",
            d.signs.mapIndexed { i, x ->
                Triple(
                    span(d.signs.map { it.from }, i),
                    "Луна — ${x.title}",
                    if (i == d.signs.lastIndex) d.signText else "",
                )
            },
        )
        // The day's ruler has no range, so its triple starts with an empty string.
        Part(
            "Покровитель дня",
            listOf(Triple("", "${d.vara.day} — ${d.vara.planet}", "${d.vara.text} Цвет: ${d.vara.colors}.")),
        )
    }
}
