/*
 * Sends the current and new passwords, then refreshes the session, closes the dialog and sets a
 * success notice.
 */
package com.garvovia.app.ui.profile

import androidx.compose.runtime.MutableState
import com.garvovia.app.GarvoviaApp
import com.garvovia.app.data.ApiError
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun changePassword(
    app: GarvoviaApp,
    current: MutableState<String>,
    password: MutableState<String>,
    open: MutableState<Boolean>,
    done: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        app.api.post("/api/auth/password", buildJsonObject {
            put("current", current.value)
            put("password", password.value)
        })
        app.session.refresh()
        open.value = false
        done.value = "Пароль изменён. На других устройствах нужно войти заново."
    } catch (e: ApiError) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
