/*
 * Draws a chip for each tag in the diary view and keeps at most one tag chosen, by its id, in
 * tagState; savedState is shared with the save step.
 */
package com.garvovia.app.ui.diary

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.garvovia.app.data.DiaryView
import com.garvovia.app.ui.components.ChoiceChip

private class CheckInTagChips(
    private val view: DiaryView,
    private val tagState: MutableState<String?>,
    private val savedState: MutableState<String?>,
) {
    @Composable
    fun FlowRowScope.Content() {
        view.tags.forEach { tag ->
            val selected = tagState.value == tag.id
            ChoiceChip(
                text = tag.title,
                selected = selected,
                onClick = {
                    // Tapping the selected tag clears it; any change hides the "saved" notice.
                    tagState.value = if (selected) null else tag.id
                    savedState.value = null
                },
            )
        }
    }
}
