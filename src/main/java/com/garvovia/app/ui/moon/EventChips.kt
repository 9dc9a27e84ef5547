/*
 * Shows one chip per sky event, labelled with its time and then its title.
 */
package com.garvovia.app.ui.moon

import androidx.compose.runtime.Composable
import com.garvovia.app.data.MoonEvent
import com.garvovia.app.ui.components.TagChip

/** Chips for the day's sky events. */
@Composable
internal fun EventChips(events: List<MoonEvent>) {
    for (e in events) TagChip("${e.time} ${e.title}")
}
