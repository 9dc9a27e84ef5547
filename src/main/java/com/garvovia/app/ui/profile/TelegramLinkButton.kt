/*
 * Renders a bold Telegram link pill; on tap it asks the server for a link URL, opens it outside
 * the app and tells the user how to finish inside Telegram.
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

/** Привязать Telegram: открываем ссылку, полученную от сервера. */
@Composable
fun TelegramLinkButton(scope: CoroutineScope, app: GarvoviaApp, context: Context, onNotice: (String) -> Unit, error: MutableState<String?>) {
    GhostPill("Привязать Telegram", {
        act(scope, error) {
            // If the response has no "url" string, the let block is skipped, so nothing opens and
            // no notice appears.
            app.api.post("/api/me/telegram/link").str("url")?.let { url ->
                openExternal(context, url)
                onNotice("В Telegram нажми «Запустить» — аккаунт привяжется сам")
            }
        }
    }, bold = true)
}
