/*
 * Holds a value, an error and an attempt count as Compose snapshot state, so composables reading
 * them recompose after each write.
 *
 * Turns suspend loads into Compose state: each helper remembers a Remote keyed by its inputs, and
 * a LaunchedEffect writes either the loaded value or a message into it. rememberCached seeds the
 * value from the api's peeked cache first. Show reads that Remote to choose content, a retryable
 * failure or a spinner.
 */
package com.garvovia.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.garvovia.app.data.ApiError
import com.garvovia.app.garvovia
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.serializer

// Observable remote state: value, error and attempt counter.
class Remote<T>(value: T? = null) {
    /** null until the first load arrives. */
    var value by mutableStateOf(value)
    var error by mutableStateOf<String?>(null)
    /**
     * Starts at zero; within this class only reload changes it, adding one per call.
     */
    var attempt by mutableIntStateOf(0)

    // Bumps the attempt counter so the load runs again.
    fun reload() {
        attempt++
    }
}

/**
 * Loads a piece of data for this screen.
 *
 * Any [Exception] thrown by [load] becomes an error message rather than a crash.
 *
 * Re-runs [load] whenever [keys] change or [Remote.reload] is called.
 */
@Composable
fun <T> rememberRemote(vararg keys: Any?, load: suspend () -> T): Remote<T> {
    // New keys build a fresh Remote with a null value, which also restarts the effect below.
    val remote = remember(*keys) { Remote<T>() }
    // A change to either key cancels the running load and starts it again.
    LaunchedEffect(remote, remote.attempt) {
        // Clearing the old message makes Show fall back to Loading, or keep any earlier value,
        // while the retry runs.
        remote.error = null
        try {
            remote.value = load()
        } catch (e: ApiError) {
            remote.error = e.message
        } catch (e: CancellationException) {
            // Cancellation must propagate, not turn into an error message.
            throw e
        } catch (e: Exception) {
            remote.error = unexpected(e)
        }
    }
    return remote
}

/**
 * Cache-first endpoint load: render straight away from the locally cached copy
 * on the first frame, then refresh.
 *
 * A refresh failure with something already on screen stays silent. An error
 * appears only when there is nothing to show.
 */
@Composable
inline fun <reified T> rememberCached(path: String, vararg keys: Any): Remote<T> {
    val api = LocalContext.current.garvovia.api
    // If the cached element no longer decodes, runCatching yields null and the screen waits for
    // the network.
    val remote = remember(path, *keys) {
        Remote(
            api.peek(path)?.let { element ->
                runCatching { api.json.decodeFromJsonElement(serializer<T>(), element) }.getOrNull()
            },
        )
    }
    LaunchedEffect(remote, remote.attempt) {
        remote.error = null
        try {
            remote.value = api.decode(serializer<T>(), api.get(path))
        } catch (e: ApiError) {
            // An error is set only when no cached or earlier value exists.
            if (remote.value == null) remote.error = e.message
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (remote.value == null) remote.error = unexpected(e)
        }
    }
    return remote
}

/** Loading until the value arrives, a message if it never will, else the content. */
@Composable
fun <T> Remote<T>.Show(content: @Composable (T) -> Unit) {
    // The local copy allows a smart cast and fixes one reading per frame.
    val value = this.value
    when {
        value != null -> content(value)
        // Retry goes through reload.
        error != null -> LoadFailed(error!!) { reload() }
        else -> Loading()
    }
}

/** A last-resort message for anything a decoder/engine can throw, without a stack trace. */
fun unexpected(e: Throwable): String =
    "Что-то пошло не так. Попробуй ещё раз. (${e::class.java.simpleName}${
        e.message?.take(200)?.let { ": $it" }.orEmpty()
    })"
