/*
 * Shows one selectable chip per theme and reports the tapped theme's id through onTheme; the
 * caller holds the selection.
 */
package com.garvovia.app.ui.moon

import androidx.compose.runtime.Composable
import com.garvovia.app.data.ThemeRef
import com.garvovia.app.ui.components.ChoiceChip

/** Interest chips; the one matching [theme] is shown selected. */
@Composable
internal fun ThemeChoices(
    themes: List<ThemeRef>,
    theme: String,
    onTheme: (String) -> Unit,
) {
    for (t in themes) {
        // Ids compare exactly, so a theme matching no id leaves every chip unselected.
        ChoiceChip(t.title, selected = theme == t.id,
            onClick = { onTheme(t.id) })
    }
}
