/*
 * Builds a new tarot reading request from the form states, posts it, and hands the new reading's
 * id to onReading. ApiError messages land in error, and busy is reset in every case.
 */
package com.garvovia.app.ui.tools

import androidx.compose.runtime.MutableState
import com.garvovia.app.data.Api
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.TarotReading
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

internal suspend fun requestTarotReading(
    api: Api,
    onReading: (String) -> Unit,
    spread: MutableState<String>,
    question: MutableState<String>,
    person: MutableState<String?>,
    suit: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // Copying each state into a local lets the nullable person and suit be smart-cast to
        // non-null in the check below.
        val spreadValue = spread.value
        val questionValue = question.value
        val personValue = person.value
        val suitValue = suit.value
        val body = buildJsonObject {
            put("spread", spreadValue)
            // Only the question is trimmed; the spread string is sent exactly as held.
            put("question", questionValue.trim())
            // A significator is sent only for the "celtic" spread, and only when both person and
            // suit are set. For example, a "celtic" spread with a person chosen but no suit sends
            // no significator.
            if (spreadValue == "celtic" && personValue != null && suitValue != null) {
                putJsonObject("significator") {
                    put("person", personValue)
                    put("suit", suitValue)
                }
            }
        }
        val response = api.post("/api/tarot/readings", body)
        val reading = api.decode(TarotReading.serializer(), response)
        onReading(reading.id)
    } catch (err: ApiError) {
        error.value = err.message
    } finally {
        // This also runs when a non-ApiError exception escapes, so busy never stays true.
        busy.value = false
    }
}
