/*
 * One chip per item, each with "stop" and false, where ThemeChips passes true.
 */
package com.garvovia.app.ui.moon

import androidx.compose.runtime.Composable
import com.garvovia.app.ui.components.TagChip

/** Chips for today's 'stop' items. */
@Composable
internal fun StopChips(no: List<String>) {
    for (n in no) TagChip(n, "stop", false)
}
