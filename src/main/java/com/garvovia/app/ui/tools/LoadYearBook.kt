/*
 * Posts a birth date and the current gender choice to the year-book endpoint, then writes either
 * the decoded view or an error message into the caller's Compose state.
 */
package com.garvovia.app.ui.tools

import androidx.compose.runtime.MutableState

import com.garvovia.app.data.Api
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.YearBookView
import com.garvovia.app.ui.components.dottedDate

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Requests the year book for the given birth date and gender. */
internal suspend fun loadYearBook(
    api: Api,
    date: String,
    genderState: MutableState<String>,
    viewState: MutableState<YearBookView?>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    try {
        val payload = buildJsonObject {
            // The date goes through dottedDate before sending, while the gender is sent exactly as
            // its state holds it.
            put("birthDate", dottedDate(date))
            put("gender", genderState.value)
        }
        val json = api.post("/api/matrix/year-book", payload)
        viewState.value = api.decode(YearBookView.serializer(), json)
    } catch (error: ApiError) {
        errorState.value = error.message
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing a message, since the
        // generic catch below would otherwise swallow it.
        throw error
    } catch (_: Exception) {
        errorState.value = "Не получилось. Попробуй ещё раз."
    } finally {
        // This runs on every exit, including cancellation, so the busy flag never stays set.
        busyState.value = false
    }
}
