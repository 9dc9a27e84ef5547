/*
 * Renders the reply box of a support ticket conversation. Sending posts the trimmed text to the
 * ticket's endpoint in a coroutine, then swaps the shown ticket for the server's returned copy.
 * Input, busy, error and ticket state are all held by the caller.
 */
package com.garvovia.app.ui.support

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garvovia.app.data.Api
import com.garvovia.app.data.ApiError
import com.garvovia.app.ui.components.CtaButton
import com.garvovia.app.ui.components.Field
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Composable
fun ColumnScope.TicketReplyBox(scope: CoroutineScope, api: Api, id: String, text: MutableState<String>, busy: MutableState<Boolean>, error: MutableState<String?>, ticket: MutableState<Ticket?>) {
    // Typing past 4000 characters silently truncates instead of rejecting.
    Field("Сообщение", text.value, { text.value = it.take(4000) }, placeholder = "Твоё сообщение", singleLine = false)
    // Enabled only when trimmed text has at least 2 characters, so " a " (trimmed length 1) stays
    // disabled.
    CtaButton("Отправить", {
        busy.value = true
        error.value = null
        scope.launch {
            try {
                val body = buildJsonObject { put("text", text.value.trim()) }
                val resp = api.post("/api/support/$id", body)
                ticket.value = api.decode(TicketOne.serializer(), resp).ticket
                // Cleared only after a successful decode, so a failed send keeps the draft.
                text.value = ""
            } catch (e: ApiError) {
                // Only ApiError is shown; other exceptions propagate.
                error.value = e.message
            } finally {
                // Resets busy on both success and failure.
                busy.value = false
            }
        }
    }, enabled = text.value.trim().length >= 2, busy = busy.value)
}
