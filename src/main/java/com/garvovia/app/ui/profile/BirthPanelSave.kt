/*
 * Saves birth data to the server, refreshes the session, then leaves edit mode; server errors go
 * to the form state instead.
 */
package com.garvovia.app.ui.profile

import androidx.compose.runtime.MutableState
import com.garvovia.app.GarvoviaApp
import com.garvovia.app.data.ApiError
import com.garvovia.app.ui.components.BirthState

suspend fun saveBirth(app: GarvoviaApp, state: BirthState, editing: MutableState<Boolean>, busy: MutableState<Boolean>) {
    try {
        app.api.post("/api/me/birth", state.toJson())
        app.session.refresh()
        editing.value = false
    } catch (e: ApiError) {
        state.showServerError(e)
    } finally {
        // Cleared on success and on failure alike, so the form can be used again.
        busy.value = false
    }
}
