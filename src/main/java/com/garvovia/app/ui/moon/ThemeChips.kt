/*
 * One chip per theme, labelled with the theme's title and given an icon looked up by its id.
 */
package com.garvovia.app.ui.moon

import androidx.compose.runtime.Composable
import com.garvovia.app.data.ThemeRef
import com.garvovia.app.ui.components.TagChip

/** Chips for today's 'yes' themes, with their icons. */
@Composable
internal fun ThemeChips(yes: List<ThemeRef>) {
    for (t in yes) TagChip(t.title, THEME_ICON[t.id], true)
}
