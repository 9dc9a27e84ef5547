/*
 * Runs a confirmed action and clears the pending confirmation only if it succeeds; an ApiError
 * stores its message instead.
 */
package com.garvovia.app.ui.profile

import androidx.compose.runtime.MutableState
import com.garvovia.app.data.ApiError
import kotlin.Pair

suspend fun runConfirmed(
    action: suspend () -> Unit,
    confirm: MutableState<Pair<String, suspend () -> Unit>?>,
    error: MutableState<String>,
) {
    try {
        action()
        confirm.value = null
    } catch (e: ApiError) {
        error.value = e.message
    }
}
