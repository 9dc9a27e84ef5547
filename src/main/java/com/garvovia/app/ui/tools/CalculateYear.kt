/*
 * Posts the entered birth date to the year endpoint and stores the decoded result or an error
 * message in the caller's Compose state, then clears the busy flag.
 */
package com.garvovia.app.ui.tools

import androidx.compose.runtime.MutableState

import com.garvovia.app.data.Api
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.YearResult
import com.garvovia.app.ui.components.dottedDate

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Calculates the year matrix for the entered birth date. */
internal suspend fun calculateYear(
    api: Api,
    dateState: MutableState<String>,
    resultState: MutableState<YearResult?>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    try {
        val payload = buildJsonObject {
            // The date is read from state when the call runs and is passed through dottedDate
            // first.
            put("birthDate", dottedDate(dateState.value))
        }
        val json = api.post("/api/matrix/year", payload)
        resultState.value = api.decode(YearResult.serializer(), json)
    } catch (error: ApiError) {
        // Server-reported errors show their own message, and any other failure falls through to
        // the fixed text below.
        errorState.value = error.message
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        errorState.value = "Не получилось рассчитать. Попробуй ещё раз."
    } finally {
        busyState.value = false
    }
}
