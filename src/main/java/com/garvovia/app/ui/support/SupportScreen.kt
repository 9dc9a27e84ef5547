/*
 * Shows the support area: a list screen where the user files a new request and browses earlier
 * ones, and a ticket screen with the message thread and a reply box. Both screens first decode a
 * cached snapshot from api.peek so content renders at once, then fetch the same path over the
 * network and replace it. Sending runs api.post on a remembered coroutine scope, with a sending
 * flag that drives the button's loading state and is reset in finally. Shared helpers turn status
 * codes into labels and tints and format server timestamps for display.
 */
package com.garvovia.app.ui.support

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.garvovia.app.garvovia
import com.garvovia.app.data.ApiError
import com.garvovia.app.ui.components.AccentDot
import com.garvovia.app.ui.components.AppField
import com.garvovia.app.ui.components.ErrorText
import com.garvovia.app.ui.components.Plate
import com.garvovia.app.ui.components.PrimaryButton
import com.garvovia.app.ui.components.Remote
import com.garvovia.app.ui.components.ScreenColumn
import com.garvovia.app.ui.components.SectionTitle
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.components.unexpected
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Maps a status code to its display label; StatusChip shows codes missing from this map as the raw
 * string.
 */
private val STATUS = mapOf(
    "new" to "Новый",
    "progress" to "В процессе",
    "solved" to "Решено",
    "unsolved" to "Не решено",
)

/**
 * Tint per status code, keyed like STATUS; StatusChip falls back to Palette.mist for any other
 * code.
 */
private val STATUS_COLOR = mapOf(
    "new" to Color(0xFFFF9AA0),
    "progress" to Color(0xFFF2B27A),
    "solved" to Color(0xFF5ED6C0),
    "unsolved" to Color(0xFFB8C0D6),
)

/**
 * Month names in genitive case, indexed by monthValue - 1, so month 1 reads index 0 and month 12
 * reads index 11.
 */
private val MONTHS_GEN = listOf(
    "января", "февраля", "марта", "апреля", "мая", "июня",
    "июля", "августа", "сентября", "октября", "ноября", "декабря",
)

/**
 * Parses an ISO-8601 timestamp with offset, converts it to the device zone, and prints day, month
 * name and zero-padded time, so hour 9 and minute 5 end in "09:05". Any parse failure yields an
 * empty string instead of throwing, so a bad timestamp never breaks a screen.
 */
private fun whenOf(iso: String): String = runCatching {
    val d = OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
    "${d.dayOfMonth} ${MONTHS_GEN[d.monthValue - 1]}, " +
        "%02d:%02d".format(d.hour, d.minute)
}.getOrDefault("")

/** Пилюля статуса. */
@Composable
internal fun StatusChip(s: String) {
    // One tint serves both the text and, at 16% alpha, the pill background, so the two always
    // match.
    val tint = STATUS_COLOR[s] ?: Palette.mist
    // RoundedCornerShape(50) means 50 percent corners, which gives fully rounded pill ends at any
    // text width.
    Text(
        STATUS[s] ?: s,
        style = Type.caption.copy(color = tint),
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(tint.copy(alpha = 0.16f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/**
 * Lists the user's tickets under a form for a new one; tapping a card navigates to the route
 * support/ followed by that ticket's id.
 */
@Composable
fun SupportScreen(nav: NavController) {
    val ctx = LocalContext.current
    val api = ctx.garvovia.api
    val scope = rememberCoroutineScope()

    // Снимок из кэша сразу, затем свежая загрузка; ошибку показываем,
    // только если показать нечего.
    val list = remember("/api/support") {
        Remote(
            api.peek("/api/support")?.let {
                runCatching { api.json.decodeFromJsonElement(TicketList.serializer(), it) }
                    .getOrNull()
            }
        )
    }
    // Runs again whenever list.attempt changes, so bumping attempt retries the load; the error is
    // cleared first so an old message does not linger during the retry.
    LaunchedEffect(list, list.attempt) {
        list.error = null
        try {
            list.value = api.decode(TicketList.serializer(), api.get("/api/support"))
        } catch (e: ApiError) {
            // When a snapshot is already on screen, a network failure stays silent and the cached
            // list remains.
            if (list.value == null) list.error = e.message
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the screen stops the coroutine instead of
            // surfacing as an error.
            throw e
        } catch (e: Exception) {
            if (list.value == null) list.error = unexpected(e)
        }
    }
    var subject by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    ScreenColumn("Поддержка", onBack = { nav.popBackStack() }) {
        Plate {
            Text("Новое обращение", style = Type.h3)
            Spacer(Modifier.height(12.dp))
            AppField(subject, { subject = it }, "Тема")
            AppField(text, { text = it }, "Описание", lines = 4)
            ErrorText(error)
            // Enabled only for a non-blank subject; the description may be empty.
            PrimaryButton("Отправить", busy = sending, enabled = subject.isNotBlank()) {
                error = null
                sending = true
                // The scope belongs to this composition, so the request is cancelled if the screen
                // leaves.
                scope.launch {
                    try {
                        val body = buildJsonObject {
                            put("subject", subject)
                            put("text", text)
                        }
                        // Fields are cleared only after the post returns, so on failure the typed
                        // text stays for another try.
                        api.post("/api/support", body)
                        subject = ""
                        text = ""
                        // The list is loaded again so the new request shows under «Мои обращения».
                        list.reload()
                    } catch (e: ApiError) {
                        error = e.message
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        error = unexpected(e)
                    } finally {
                        // Runs on every path, including cancellation, so the button never stays
                        // stuck in loading.
                        sending = false
                    }
                }
            }
        }

        // The whole section, title included, is omitted while the list is null or empty.
        list.value?.tickets?.takeIf { it.isNotEmpty() }?.let { tickets ->
            SectionTitle("Мои обращения")
            tickets.forEach { t ->
                // Непрочитанный тикет подсвечивается.
                val fill = if (t.unread) Color(0x805ED6C0) else Color(0x33BDF5EA)
                Plate(
                    accent = fill,
                    onClick = { nav.navigate("support/${t.id}") },
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // weight with fill = false lets a long subject shrink to leave room for
                        // the dot and chip without stretching short ones.
                        Text(t.subject, style = Type.bodyStrong, modifier = Modifier.weight(1f, fill = false))
                        // Точка-маркер «есть новый ответ» рядом с темой.
                        if (t.unread) AccentDot()
                        StatusChip(t.status)
                    }
                    t.last.ifBlank { null }?.let {
                        Spacer(Modifier.height(6.dp))
                        Text(it, style = Type.caption, maxLines = 2)
                    }
                    t.updatedAt?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(whenOf(it), style = Type.caption)
                    }
                }
            }
        }

        // Non-null only when nothing could be shown, per the load rules above.
        ErrorText(list.error)
    }
}

/** Тикет с диалогом. Переписка — пузыри: мои — справа,
 * поддержки — слева (на карточной поверхности). */
@Composable
fun TicketScreen(id: String, nav: NavController) {
    // Shows one ticket's thread, keyed by id, and lets the user append a reply.
    val ctx = LocalContext.current
    val api = ctx.garvovia.api
    val scope = rememberCoroutineScope()

    // Снимок из кэша показываем сразу, пока не пришёл ответ сети.
    val ticket = remember {
        // Starts from the cached snapshot, or null when there is none or it fails to decode.
        mutableStateOf(
            api.peek("/api/support/$id")?.let {
                runCatching { api.json.decodeFromJsonElement(TicketOne.serializer(), it) }
                    .getOrNull()?.ticket
            }
        )
    }
    val replyState = remember { mutableStateOf("") }
    val sendingState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    // Загрузка перезапускается при смене id.
    LaunchedEffect(id) {
        try {
            ticket.value = api.decode(
                TicketOne.serializer(),
                api.get("/api/support/$id"),
            ).ticket
        } catch (e: ApiError) {
            // As on the list screen, a failure is reported only when no snapshot is displayed.
            if (ticket.value == null) error = e.message
        }
    }

    ScreenColumn("Поддержка", onBack = { nav.popBackStack() }) {
        val t = ticket.value
        // Until a ticket is available, only the error line below renders.
        if (t != null) {
            // Тема + статус — заголовок диалога.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(t.subject, style = Type.h2, modifier = Modifier.weight(1f))
                StatusChip(t.status)
            }

            // Пузыри по порядку: «Ты» — правее, поддержка —
            // левее на карточной поверхности.
            t.messages.forEach { m ->
                val mine = m.from == "user"
                // The outer full-width column only aligns the bubble: to the end for the user's
                // messages, to the start for any other sender value.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
                ) {
                    // Bubbles are capped at 320dp wide, so long text wraps instead of spanning the
                    // row.
                    Column(
                        modifier = Modifier
                            .widthIn(max = 320.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .background(if (mine) Color(0x245ED6C0) else Palette.card)
                            .border(1.dp, if (mine) Color(0x4D5ED6C0) else Palette.cardLine, RoundedCornerShape(18.dp))
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(
                            (if (mine) "Ты" else "Поддержка") + " · " + whenOf(m.at),
                            style = Type.caption,
                        )
                        Text(m.text, style = Type.body)
                    }
                }
            }

            Plate { TicketReplyBox(scope, api, id, replyState, sendingState, errorState, ticket) }
        }
        // One error line serves both the initial load and sending a reply.
        ErrorText(error)
    }
}
