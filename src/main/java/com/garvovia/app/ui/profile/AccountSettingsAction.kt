/*
 * Runs an account action, clearing the pending confirmation on success or storing the ApiError
 * message.
 */
package com.garvovia.app.ui.profile

import androidx.compose.runtime.MutableState
import com.garvovia.app.data.ApiError

suspend fun runAccountAction(action: suspend () -> Unit, confirm: MutableState<Pair<String, suspend () -> Unit>?>, error: MutableState<String?>) {
    try {
        action()
        // Skipped if action throws, so the confirmation stays open.
        confirm.value = null
    } catch (e: ApiError) {
        error.value = e.message
    }
}
