/*
 * Draws one row of an hour list; tapping it reports the hour and closes the picker.
 */
package com.garvovia.app.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type

@Composable
internal fun LazyItemScope.HourPickerItem(hour: Int, selected: Int, onChange: (Int) -> Unit, isOpen: MutableState<Boolean>) {
    Text(
        hour.toString().padStart(2, '0') + ":00",
        style = Type.body.copy(color = if (hour == selected) Palette.accent else Palette.ink),
        modifier = Modifier.fillMaxWidth()
            .clickable { onChange(hour); isOpen.value = false }
            .padding(vertical = 10.dp),
    )
}
