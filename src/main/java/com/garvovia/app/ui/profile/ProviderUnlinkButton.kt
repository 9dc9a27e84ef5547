/*
 * Renders an "Отвязать" pill that posts the provider name to the unlink endpoint, refreshes the
 * session, then reports through onNotice, with act given the scope and error state.
 */
package com.garvovia.app.ui.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garvovia.app.GarvoviaApp
import com.garvovia.app.ui.components.GhostPill
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** «Отвязать» для провайдера — POST /api/me/links/unlink. */
@Composable
fun ProviderUnlinkButton(scope: CoroutineScope, app: GarvoviaApp, provider: String, onNotice: (String) -> Unit, error: MutableState<String?>) {
    GhostPill("Отвязать", {
        act(scope, error) {
            app.api.post("/api/me/links/unlink", buildJsonObject { put("provider", provider) })
            // The refresh comes only after the post returns, so the session reloads link state
            // that the server has already changed.
            app.session.refresh()
            onNotice("${PROVIDER_NAMES[provider]} отвязан")
        }
    })
}
