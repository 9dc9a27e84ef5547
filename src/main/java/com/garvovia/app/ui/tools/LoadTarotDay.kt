/*
 * Loads the tarot day for the given date by posting it, decoding the reply into day, and copying
 * any ApiError message into error; busy is cleared whatever the outcome.
 */
package com.garvovia.app.ui.tools

import androidx.compose.runtime.MutableState
import com.garvovia.app.data.Api
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.TarotDay
import com.garvovia.app.ui.components.Remote
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun loadTarotDay(
    day: Remote<TarotDay>,
    api: Api,
    today: String,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val body = buildJsonObject { put("date", today) }
        val response = api.post("/api/tarot/day", body)
        // day changes only after both the request and the decode succeed, so a failure leaves the
        // earlier value in place.
        day.value = api.decode(TarotDay.serializer(), response)
    } catch (err: ApiError) {
        error.value = err.message
    } finally {
        busy.value = false
    }
}
