/*
 * Submits an email change, then refreshes the session, closes the dialog and sets a result
 * message; an ApiError goes to error instead, and busy is cleared either way.
 */
package com.garvovia.app.ui.profile

import androidx.compose.runtime.MutableState
import com.garvovia.app.GarvoviaApp
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.User
import com.garvovia.app.data.str
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun submitEmail(app: GarvoviaApp, user: User, email: MutableState<String>, current: MutableState<String>, password: MutableState<String>, isOpen: MutableState<Boolean>, done: MutableState<String>, error: MutableState<String?>, busy: MutableState<Boolean>) {
    try {
        val body = buildJsonObject {
            // Only the email is trimmed; passwords are sent exactly as typed.
            put("email", email.value.trim())
            // Users with a password confirm with it; others set one here
            if (user.hasPassword) put("current", current.value) else put("password", password.value)
        }
        val r = app.api.post("/api/me/email", body)
        // Skipped when the post throws, leaving the dialog open with the error shown.
        app.session.refresh()
        isOpen.value = false
        val pending = str(r, "pending")
        // A null pending means the address was saved directly; otherwise the reply names the
        // address a code was mailed to.
        done.value = if (pending == null) "Email сохранён" else "Код — в письме на " + pending
    } catch (e: ApiError) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
