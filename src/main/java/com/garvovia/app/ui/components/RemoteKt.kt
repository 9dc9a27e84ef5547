@file:JvmName("RemoteKt")

package com.garvovia.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember

import com.garvovia.app.data.ApiError

import java.util.concurrent.CancellationException

@Composable
fun <T> rememberRemote(vararg keys: Any?, load: suspend () -> T): Remote<T> {
    // New keys create a fresh Remote with no value, dropping the old data.
    val remote = remember(*keys) { Remote<T>(null) }
    // Keyed on attempt so reload() reruns load; error is cleared but value is kept.
    LaunchedEffect(remote, remote.attempt) {
        remote.error = null
        try {
            remote.value = load()
        } catch (e: ApiError) {
            remote.error = e.message
        } catch (e: CancellationException) {
            throw e // отмена корутины — не «загрузка упала»
        } catch (e: Exception) {
            remote.error = unexpected(e)
        }
    }
    return remote
}

/** Показывает экран только когда данные загружены; при ошибке — сообщение и повтор загрузки, иначе — индикатор загрузки. */
@Composable
fun <T> Remote<T>.Show(content: @Composable (T) -> Unit) {
    val loaded = value
    when {
        loaded != null -> content(loaded)
        // Reached only without data, so a failed reload after a success shows the old data.
        error != null -> LoadFailed(message = error!!, onRetry = { reload() })
        else -> Loading()
    }
}

/** Для ошибок, пришедших не как ApiError: показываем класс исключения и начало сообщения. */
internal fun unexpected(e: Throwable): String =
    "Что-то пошло не так. Попробуй ещё раз. (${e::class.java.simpleName}${e.message?.let { ": ${it.take(200)}" } ?: ""})"
