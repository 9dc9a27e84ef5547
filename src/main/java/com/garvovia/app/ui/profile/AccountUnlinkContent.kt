/*
 * Draws a pill that, when tapped, runs a Telegram unlink through act with the shared
 * error state.
 */
package com.garvovia.app.ui.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garvovia.app.GarvoviaApp
import com.garvovia.app.ui.components.GhostPill
import kotlinx.coroutines.CoroutineScope

@Composable
fun AccountUnlinkContent(
    scope: CoroutineScope,
    app: GarvoviaApp,
    onNotice: (String) -> Unit,
    error: MutableState<String?>,
) {
    GhostPill("Отвязать", {
        act(scope, error) {
            // The session refresh waits for the unlink post, and the notice shows only after both
            // calls return.
            app.api.post("/api/me/telegram/unlink")
            app.session.refresh()
            onNotice("Telegram отвязан")
        }
    })
}
