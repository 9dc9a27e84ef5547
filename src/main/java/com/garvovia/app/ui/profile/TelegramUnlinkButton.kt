/*
 * Renders an "Отвязать" pill that posts to the Telegram unlink endpoint, refreshes the session and
 * then shows a notice through onNotice.
 */
package com.garvovia.app.ui.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garvovia.app.GarvoviaApp
import com.garvovia.app.ui.components.GhostPill
import kotlinx.coroutines.CoroutineScope

/** Отвязать Telegram (кнопка «Отвязать»). */
@Composable
fun TelegramUnlinkButton(scope: CoroutineScope, app: GarvoviaApp, onNotice: (String) -> Unit, error: MutableState<String?>) {
    GhostPill("Отвязать", {
        act(scope, error) {
            app.api.post("/api/me/telegram/unlink")
            // The refresh follows the post, so the session shows the removed link before the
            // notice appears.
            app.session.refresh()
            onNotice("Telegram отвязан")
        }
    })
}
