/*
 * Renders a home-screen switch for the year block that is bound to the user's hideYear flag, so
 * the switch reads on while the block is shown. Toggling it launches setHideYear with the new
 * switch value on this composition's coroutine scope.
 */
package com.garvovia.app.ui.profile

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.garvovia.app.data.Me
import com.garvovia.app.garvovia
import com.garvovia.app.ui.components.ChoiceChip
import kotlinx.coroutines.launch

/** Переключатель блока года на главной (hideYear). */
@Composable
internal fun ColumnScope.YearToggleContent(context: Context, me: Me) {
    val app = context.garvovia
    val scope = rememberCoroutineScope()
    val hideYear = me.user?.home?.hideYear == true
    // Keying remember on scope and app keeps the same lambda across recompositions, so Toggle gets
    // a stable callback.
    val onChange: (Boolean) -> Unit = remember(scope, app) {
        { visible ->
            scope.launch { setHideYear(app, !visible) }
        }
    }
    // Переключатель — чип: выбран, когда блок ВИДЕН (hideYear=false); тап шлёт обратное значение.
    ChoiceChip(
        "Блок года на главной",
        !hideYear, // ON когда блок ВИДЕН (hideYear=false)
        onClick = { onChange(hideYear) },
    )
}
