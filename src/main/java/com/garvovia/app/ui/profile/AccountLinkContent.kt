/*
 * Draws the primary pill that asks the server for a Telegram link URL and opens it outside the
 * app. The request runs through act with the shared error state.
 */
package com.garvovia.app.ui.profile

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garvovia.app.GarvoviaApp
import com.garvovia.app.data.str
import com.garvovia.app.ui.components.GhostPill
import com.garvovia.app.ui.components.openExternal
import kotlinx.coroutines.CoroutineScope

@Composable
fun AccountLinkContent(
    scope: CoroutineScope,
    app: GarvoviaApp,
    context: Context,
    onNotice: (String) -> Unit,
    error: MutableState<String?>,
) {
    GhostPill("Привязать Telegram", {
        act(scope, error) {
            val res = app.api.post("/api/me/telegram/link")
            val url = str(res, "url")
            // A reply without a "url" string ends the action silently: nothing opens and no notice
            // appears.
            if (url != null) {
                openExternal(context, url)
                onNotice("В Telegram нажми «Запустить» — аккаунт привяжется сам")
            }
        }
    }, bold = true)
}
