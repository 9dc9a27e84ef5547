/*
 * Shows the version heading and, only when BuildConfig.SELF_UPDATE is true, an update status and a
 * recheck button. The button launches AppUpdates.refresh in the caller's scope, and the result
 * reaches this panel only through the passed state.
 */
package com.garvovia.app.ui.profile

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvovia.app.BuildConfig
import com.garvovia.app.data.AppUpdates
import com.garvovia.app.ui.components.CtaButton
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.components.UpdateBody
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ColumnScope.AboutPanelContent(
    scope: CoroutineScope,
    context: Context,
    state: State<AppUpdates.State>,
) {
    Text("GarvoVia ${BuildConfig.VERSION_NAME}", style = Type.h3)
    if (BuildConfig.SELF_UPDATE) {
        Spacer(Modifier.height(12.dp))
        // Reading state.value makes the panel recompose when the update state changes. UpToDate
        // and Checking get short texts, and any other state goes to UpdateBody.
        when (val us = state.value) {
            is AppUpdates.State.UpToDate -> Text("Это последняя версия.",
                style = Type.small.copy(color = Palette.ok))
            is AppUpdates.State.Checking -> Text("Проверяем…", style = Type.small)
            else -> UpdateBody(us)
        }
        Spacer(Modifier.height(12.dp))
        CtaButton("Проверить обновление", {
            // The refresh belongs to the caller's scope, so it is cancelled if that scope ends
            // before it finishes.
            scope.launch { AppUpdates.refresh(context) }
        })
    }
}
