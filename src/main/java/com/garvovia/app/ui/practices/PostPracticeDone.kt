/*
 * Posts today's local date to a practice's done endpoint, then reports the result through Compose
 * states owned by the caller: the done flag, a haptic pulse, a status note and the busy flag.
 */
package com.garvovia.app.ui.practices

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.garvovia.app.data.Api
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.Practice
import com.garvovia.app.data.int
import java.time.LocalDate
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun postPracticeDone(api: Api, practice: Practice, haptic: HapticFeedback, done: MutableState<Boolean>, note: MutableState<String?>, busy: MutableState<Boolean>) {
    try {
        val response = api.post(
            "/api/practices/${enc(practice.id)}/done",
            buildJsonObject { put("date", LocalDate.now().toString()) },
        )
        done.value = true
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // A streak or total that is missing from the reply counts as 0.
        val streak = response.int("streak") ?: 0
        val total = response.int("total") ?: 0
        // The streak part is added only when the streak is above 1: streak 3 with total 10 shows
        // both counts, while streak 1 shows only the total.
        note.value = "Отмечено. Всего: $total" + if (streak > 1) ", дней подряд: $streak" else ""
    } catch (error: ApiError) {
        // Only ApiError is turned into a note, and other exceptions propagate to the caller.
        note.value = error.message
    } finally {
        // This runs however the call ends, so busy is reset after both success and failure.
        busy.value = false
    }
}
