/*
 * Posts a diary check-in as JSON and reports the outcome through shared states: the returned view
 * goes to onSaved and a notice to savedState, while an ApiError message goes to errorState.
 */
package com.garvovia.app.ui.diary

import androidx.compose.runtime.MutableState

import com.garvovia.app.data.Api
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.DiaryView

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private suspend fun saveDiary(
    api: Api,
    onSaved: (DiaryView) -> Unit,
    mood: Int?,
    energy: Int?,
    tagState: MutableState<String?>,
    noteState: MutableState<String?>,
    savedState: MutableState<String?>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    try {
        val body = buildJsonObject {
            put("mood", mood)
            put("energy", energy)
            // The tag key is sent only when a tag is chosen; mood, energy and note are sent even
            // as JSON null.
            tagState.value?.let { put("tag", it) }
            put("note", noteState.value)
        }
        val output = api.decode(DiaryView.serializer(), api.post("/api/diary", body))
        // Reached only after the post and decode succeed.
        DiaryDraft.mood = null
        onSaved(output)
        savedState.value = "Сохранено. До полуночи можно поправить."
    } catch (error: ApiError) {
        errorState.value = error.message
    } finally {
        // Runs on success and on every failure, so busyState is always reset.
        busyState.value = false
    }
}
