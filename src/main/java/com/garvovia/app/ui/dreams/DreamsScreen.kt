/*
 * Renders a screen where the user submits a dream description to the server and reads back an
 * interpretation, along with a list of earlier dreams. DreamsScreen seeds a Remote holder from the
 * cached JSON that api.peek returns, then refreshes it with a GET inside a LaunchedEffect.
 * Submitting posts the trimmed text and stores the reply in fresh. Once a submission succeeds,
 * quota (left, plus) and history come from fresh; before that, they come from the loaded view.
 * Answer shows the newest entry of a reply, Past shows collapsible older entries, and dateOf
 * formats their timestamps.
 */
package com.garvovia.app.ui.dreams

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.garvovia.app.garvovia
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.DreamAnswer
import com.garvovia.app.data.DreamEntry
import com.garvovia.app.data.DreamsView
import com.garvovia.app.data.Me
import com.garvovia.app.ui.components.CtaButton
import com.garvovia.app.ui.components.ErrorText
import com.garvovia.app.ui.components.Field
import com.garvovia.app.ui.components.GhostPill
import com.garvovia.app.ui.components.Plate
import com.garvovia.app.ui.components.Remote
import com.garvovia.app.ui.components.ScreenColumn
import com.garvovia.app.ui.components.SectionTitle
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.components.shareText
import com.garvovia.app.ui.components.unexpected
import com.garvovia.app.ui.theme.Type
import java.time.OffsetDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Composable
fun DreamsScreen(me: Me, nav: NavController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = ctx.garvovia.api

    // Start from the cached copy, then refresh it from the server.
    val rem = remember("/api/dreams") {
        // A cached value that fails to decode is discarded through runCatching, so the screen
        // starts empty instead of crashing, and remember keeps the holder across recompositions.
        Remote<DreamsView>(api.peek("/api/dreams")?.let { runCatching { api.json.decodeFromJsonElement(DreamsView.serializer(), it) }.getOrNull() })
    }
    // Keying on rem.attempt means that bumping it reruns the fetch. A failure sets an error only
    // when nothing is loaded yet, so a cached copy stays on screen without an error message.
    LaunchedEffect(rem, rem.attempt) {
        rem.error = null
        try {
            rem.value = api.decode(DreamsView.serializer(), api.get("/api/dreams"))
        } catch (e: ApiError) {
            if (rem.value == null) rem.error = e.message
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (rem.value == null) rem.error = unexpected(e)
        }
    }

    // fresh holds the latest POST reply, and once set it takes priority over the loaded view for
    // quota and history.
    var fresh by remember { mutableStateOf<DreamAnswer?>(null) }
    var text by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    ScreenColumn(title = "Сонник", onBack = { nav.popBackStack() }) {
        Box(Modifier.fillMaxWidth().height(230.dp).clip(RoundedCornerShape(28.dp))) {
            AsyncImage(
                model = api.url("/static/calm-sleep.webp"),
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
            Column(
                Modifier.fillMaxWidth().align(Alignment.BottomStart)
                    .background(Brush.verticalGradient(0f to Color(0x00090D18), 0.35f to Color(0xB8090D18), 1f to Color(0xEB090D18)))
                    .padding(start = 22.dp, top = 44.dp, end = 22.dp, bottom = 20.dp)
            ) {
                Text("Приснился яркий сон?", style = Type.h1.copy(color = Color.White, fontSize = 30.sp, lineHeight = 34.sp))
                Text("Опиши его — и узнаешь, что он говорит о тебе.", modifier = Modifier.padding(top = 6.dp),
                    style = Type.body.copy(color = Color(0xFFEAEFFC)))
            }
        }

        val v = rem.value
        // For example, before any submission a view with left=1 gives left 1, and a reply with
        // left=0 then disables the button. With neither value present, left is 0, so submitting
        // stays disabled until loading finishes.
        val left = fresh?.left ?: v?.left ?: 0
        val plus = fresh?.plus ?: v?.plus ?: false

        Plate {
            // Input is capped at 1500 characters as the user types.
            Field("Твой сон", text, { text = it.take(1500) },
                hint = "Опиши свой сон: что происходило, кто был рядом, что ты видишь лучше всего…", singleLine = false)
            // The button is enabled only when not busy, the trimmed text has at least 10
            // characters and some quota is left. busy relabels and disables it so a second post
            // cannot start, an ApiError message goes to err, and finally always clears busy.
            CtaButton(if (busy) "Разбираю твой сон…" else "Разгадать сон", {
                busy = true; err = null
                scope.launch {
                    try {
                        val body = buildJsonObject { put("text", text.trim()) }
                        fresh = api.decode(DreamAnswer.serializer(), api.post("/api/dreams", body))
                        // The draft is cleared only after a successful decode, so a failed request
                        // keeps what the user wrote.
                        text = ""
                    } catch (e: ApiError) {
                        err = e.message
                    } finally {
                        busy = false
                    }
                }
            }, enabled = !busy && text.trim().length >= 10 && left > 0)

            ErrorText(err)
            // The caption appears only once the view has loaded, and picks one of four messages by
            // plus and by whether quota remains.
            v?.let {
                Text(
                    if (plus) (if (left > 0) "С GarvoVia Плюс — сон каждый день." else "Сегодня сон уже разгадан. Следующий — завтра.")
                    else (if (left > 0) "Бесплатно — один сон в неделю. С GarvoVia Плюс — сон каждый день." else "На этой неделе сон уже разгадан. С GarvoVia Плюс — сон каждый день."),
                    style = Type.caption,
                )
            }
            // The upgrade link is shown only to users without plus who have no quota left.
            if (!plus && left <= 0) GhostPill("Открыть GarvoVia Плюс", { nav.navigate("plus") }, full = true)

            // The first entry of the reply's history is shown as the answer to the dream just
            // submitted.
            fresh?.history?.firstOrNull()?.let { e -> Answer(e) }
        }

        // After a submission, the first history entry is already shown by Answer, so it is dropped
        // here. For example, a reply with 3 entries lists 2 under past dreams.
        val list = (fresh?.history ?: v?.history ?: emptyList()).let { if (fresh != null) it.drop(1) else it }
        if (list.isNotEmpty()) {
            SectionTitle("Твои сны")
            list.forEach { Past(it) }
        }
    }
}

/**
 * The answer is split on runs of newlines and blank pieces are dropped, so each paragraph gets its
 * own spaced Text, and the share action sends both the dream and its answer.
 */
@Composable
private fun Answer(e: DreamEntry) {
    val ctx = LocalContext.current
    Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0x1FFFFFFF)))
        Text("Твой сон разгадан", style = Type.h2.copy(color = Color.White), modifier = Modifier.padding(top = 16.dp))
        e.answer.split(Regex("\n+")).filter { it.isNotBlank() }.forEach { para ->
            Text(para, style = Type.bodyInk.copy(lineHeight = 25.sp), modifier = Modifier.padding(top = 10.dp))
        }
        GhostPill("Поделиться", { shareText(ctx, "Мой сон: ${e.text}\n\n${e.answer}\n\nGarvoVia") }, modifier = Modifier.padding(top = 14.dp))
    }
}

@Composable
private fun Past(e: DreamEntry) {
    // open is remembered per row, so each past dream toggles on its own, and its answer is laid
    // out only when expanded.
    var open by remember { mutableStateOf(false) }
    Plate(onClick = { open = !open }) {
        // Text longer than 70 characters is cut with an ellipsis: a 100-character dream shows its
        // first 70 characters plus "…".
        Text("${dateOf(e.at)} — ${e.text.take(70)}${if (e.text.length > 70) "…" else ""}",
            style = Type.bodyInk.copy(fontWeight = FontWeight.SemiBold))
        if (open) e.answer.split(Regex("\n+")).filter { it.isNotBlank() }.forEach {
            Text(it, style = Type.body)
        }
    }
}

/**
 * Indexed by monthValue - 1, so month 1 maps to index 0 and month 12 to index 11.
 */
private val MONTHS_GEN = listOf("января","февраля","марта","апреля","мая","июня","июля","августа","сентября","октября","ноября","декабря")

/**
 * Any parse failure returns an empty string, so a bad timestamp leaves only the separator before
 * the text. Day 5 of month 3 yields "5" followed by the third name in the list.
 */
private fun dateOf(iso: String): String = try {
    val t = OffsetDateTime.parse(iso)
    "${t.dayOfMonth} ${MONTHS_GEN[t.monthValue - 1]}"
} catch (e: Throwable) { "" }
