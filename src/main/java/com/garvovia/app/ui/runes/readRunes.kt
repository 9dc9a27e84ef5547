/*
 * Sends the trimmed question and each drawn rune, with its current orientation, to the reading
 * endpoint, then stores the returned text in shared Compose state.
 */
package com.garvovia.app.ui.runes

import androidx.compose.runtime.MutableState
import com.garvovia.app.data.Api
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.Rune
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

internal suspend fun readRunes(
    api: Api,
    cards: List<Rune>,
    question: MutableState<String>,
    reading: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val body = buildJsonObject {
            put("question", JsonPrimitive(question.value.trim()))
            put("runes", JsonArray(cards.map { rune ->
                buildJsonObject {
                    put("id", JsonPrimitive(rune.id))
                    // Each rune's current reversedNow value is sent, so the reading matches how
                    // the card lies right now.
                    put("reversed", JsonPrimitive(rune.reversedNow))
                }
            }))
        }
        val resp = api.post("/api/runes/read", body)
        // If the text field is missing or is not a primitive, the reading becomes null.
        reading.value = (resp["text"] as? JsonPrimitive)?.content
    } catch (e: ApiError) {
        error.value = e.message
    } finally {
        // This is reset after both success and ApiError, which ends the caller's busy state.
        busy.value = false
    }
}
