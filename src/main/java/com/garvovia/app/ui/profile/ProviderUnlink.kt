/*
 * Suspending unlink for provider p posts it in a JSON body, refreshes the session, then reports
 * the provider's display name through onNotice.
 */
package com.garvovia.app.ui.profile

import com.garvovia.app.GarvoviaApp
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun unlinkProvider(app: GarvoviaApp, onNotice: (String) -> Unit, p: String) {
    val body = buildJsonObject { put("provider", p) }
    app.api.post("/api/me/links/unlink", body)
    app.session.refresh()
    onNotice("${PROVIDER_NAMES[p]} отвязан")
}
