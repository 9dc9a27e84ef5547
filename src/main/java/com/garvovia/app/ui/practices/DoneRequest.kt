/*
 * Marks a practice done for today on the server and reports the outcome through three caller-owned
 * states. done is set only after a successful post. note receives either a summary or the error
 * message. busy is cleared however the call ends.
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

/* POST /api/practices/:id/done — отметить сегодня сделанным. */
internal suspend fun doneRequest(
    api: Api,
    p: Practice,
    haptic: HapticFeedback,
    done: MutableState<Boolean>,
    note: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val res = api.post(
            "/api/practices/${enc(p.id)}/done",
            buildJsonObject { put("date", LocalDate.now().toString()) },
        )
        done.value = true
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // Missing counts become 0, and the streak suffix shows only above 1, so streak 3 and total
        // 10 give "Отмечено. Всего: 10, дней подряд: 3".
        val streak = int(res, "streak") ?: 0
        val total = int(res, "total") ?: 0
        note.value = "Отмечено. Всего: $total" +
            (if (streak > 1) ", дней подряд: $streak" else "")
    } catch (e: ApiError) {
        note.value = e.message
    } finally {
        // This also runs when an exception other than ApiError escapes uncaught.
        busy.value = false
    }
}
