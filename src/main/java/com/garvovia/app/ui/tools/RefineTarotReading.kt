/*
 * Asks the server to refine an existing reading and passes the id of the returned reading to
 * onOpen; ApiError messages go to error, and busy is cleared on every exit.
 */
package com.garvovia.app.ui.tools

import androidx.compose.runtime.MutableState
import com.garvovia.app.data.Api
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.TarotReading
import kotlinx.serialization.json.JsonObject

internal suspend fun refineTarotReading(
    onOpen: (String) -> Unit,
    api: Api,
    reading: TarotReading,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // The reading id goes in the path, so the request body is just an empty JSON object.
        val response = api.post("/api/tarot/readings/${reading.id}/refine", JsonObject(emptyMap()))
        val opened = api.decode(TarotReading.serializer(), response)
        onOpen(opened.id)
    } catch (err: ApiError) {
        error.value = err.message
    } finally {
        busy.value = false
    }
}
