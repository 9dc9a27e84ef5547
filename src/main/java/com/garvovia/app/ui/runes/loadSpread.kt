/*
 * Requests a new rune spread from the server and writes the result into Compose state holders that
 * the caller owns.
 */
package com.garvovia.app.ui.runes

import androidx.compose.runtime.MutableState
import com.garvovia.app.data.Api
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.Rune
import com.garvovia.app.data.RuneSpread
import kotlinx.serialization.json.JsonObject

internal suspend fun loadSpread(
    api: Api,
    spread: MutableState<List<Rune>?>,
    reading: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val resp = api.post("/api/runes/spread", JsonObject(emptyMap()))
        val page = api.decode(RuneSpread.serializer(), resp)
        spread.value = page.spread
        // A successful draw clears the previous reading and error, so old text is not shown beside
        // the new cards.
        reading.value = null
        error.value = null
    } catch (e: ApiError) {
        // On ApiError the previous spread stays, and only the message is set.
        error.value = e.message
    } finally {
        // This runs after success and after ApiError, so the caller's busy flag is always reset.
        busy.value = false
    }
}
