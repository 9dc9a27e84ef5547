/*
 * Renders a personal report screen for one topic kind, backed by a LifeView fetched from the
 * matching api/life path. A cached decoded copy is shown first and then replaced by a server
 * refresh, and errors appear only while nothing is displayed. Once data exists, the report text is
 * split into titled blocks, each optionally topped by a static illustration chosen by the
 * heading's position in data.sections. Without text, a plate shows an upgrade lock, a birth-data
 * link, a progress message or a button that posts to generate the report.
 */
package com.garvovia.app.ui.life

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.LifeView
import com.garvovia.app.data.Me
import com.garvovia.app.data.obj
import com.garvovia.app.data.str
import com.garvovia.app.garvovia
import com.garvovia.app.ui.components.CtaButton
import com.garvovia.app.ui.components.ErrorText
import com.garvovia.app.ui.components.GhostPill
import com.garvovia.app.ui.components.Loading
import com.garvovia.app.ui.components.Plate
import com.garvovia.app.ui.components.PlusLock
import com.garvovia.app.ui.components.Caps
import com.garvovia.app.ui.components.Remote
import com.garvovia.app.ui.components.ScreenColumn
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.components.unexpected
import com.garvovia.app.ui.main.goTab
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * TITLE and LEAD are keyed by kind, and an unknown kind falls back to an empty string where they
 * are used.
 */
private val TITLE = mapOf("career" to "Карьерный компас", "love" to "Вторая половинка")
private val LEAD = mapOf(
    "career" to "В чём твоё призвание, откуда придут деньги и какие месяцы этого года станут поворотными.",
    "love" to "Какой человек тебе подходит, где и как вы встретитесь и какой будет ваша любовь.",
)
/**
 * Matches a whole trimmed line that equals one known heading, optionally followed by one period or
 * colon, so a heading line may not carry any other text.
 */
private val SECTIONS = Regex("^(Твоё призвание|Деньги|Возможности года|Риски|Поворотные моменты|Какой человек тебе подходит|Где и как вы можете встретиться|Какой будет ваша любовь|Что важно помнить)[.:]?$")

@Composable
fun LifeScreen(me: Me, kind: String, nav: NavController) {
    val api = LocalContext.current.garvovia.api
    val scope = rememberCoroutineScope()
    val path = "/api/life/$kind"
    // Start from the cached copy (if it still decodes), then refresh from the server
    val remote = remember(path) {
        val cached = api.peek(path)
        // A cached entry that fails to decode counts as absent, so the screen shows Loading
        // instead of failing.
        Remote<LifeView>(cached?.let { runCatching { api.json.decodeFromJsonElement(LifeView.serializer(), it) }.getOrNull() })
    }
    // Keying on remote.attempt means bumping the attempt count reruns the fetch for the same
    // Remote.
    LaunchedEffect(remote, remote.attempt) {
        remote.error = null
        try {
            remote.value = api.decode(LifeView.serializer(), api.get(path))
        } catch (e: ApiError) {
            // When a cached value is already shown, a failed refresh keeps the old data and sets
            // no error.
            if (remote.value == null) remote.error = e.message
        } catch (e: CancellationException) {
            // Rethrown so cancellation of the effect is not reported by the generic catch below as
            // an unexpected error.
            throw e
        } catch (e: Exception) {
            if (remote.value == null) remote.error = unexpected(e)
        }
    }
    // drawn holds text returned by the POST and takes priority over data.report when building the
    // text, while busy and err drive the generate button's state.
    val drawn = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    ScreenColumn(TITLE[kind] ?: "", onBack = { nav.popBackStack() }) {
        Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(26.dp))
            .background(Brush.linearGradient(listOf(Color(0xFF1D4195), Color(0xFF4ED9BD), Color(0xFF3BC7AB))))
            .padding(22.dp)) {
            Caps("По натальной карте и матрице судьбы", Color(0xCCFFFFFF))
            Text(LEAD[kind] ?: "", style = Type.bodyInk.copy(color = Color.White, fontSize = 17.sp),
                modifier = Modifier.padding(top = 8.dp))
        }
        val data = remote.value
        // Returning from the column content keeps the header card visible above the spinner.
        if (data == null) { Loading(); return@ScreenColumn }
        val text = drawn.value ?: data.report?.text
        if (text != null) {
            // Split the report into blocks, each starting at a known section heading
            val sections = mutableListOf<Pair<String?, MutableList<String>>>()
            // For lines "Intro", "Деньги:", "A", "B" this yields an untitled block [Intro] and a
            // block titled "Деньги" holding [A, B]. Text before the first heading goes into an
            // untitled block, and a heading with no lines after it gives a block with only its
            // title.
            text.split(Regex("\n+")).map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
                if (SECTIONS.matches(line) || sections.isEmpty()) sections.add((if (SECTIONS.matches(line)) line.trimEnd('.', ':') else null) to mutableListOf())
                if (!SECTIONS.matches(line)) sections.last().second.add(line)
            }
            sections.forEach { (title, lines) ->
                Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(Color(0xD10D162A))) {
                    // Matching ignores case, and an untitled block never matches, so it gets no
                    // image; the image number is one-based, so index 1 loads life-kind-2.webp.
                    val idx = data.sections.indexOfFirst { it.equals(title, true) }
                    if (idx >= 0) AsyncImage(api.url("/static/life-$kind-${idx+1}.webp"), null,
                        modifier = Modifier.fillMaxWidth().aspectRatio(1.7486339f), contentScale = ContentScale.Crop)
                    Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        if (title != null) Text(title, style = Type.h2.copy(color = Palette.gold))
                        lines.forEach { Text(it, style = Type.bodyInk.copy(lineHeight = 25.sp)) }
                    }
                }
            }
        }
        if (text == null) Plate {
            when {
                // Checks run in order: access lock, then missing birth data, then generation in
                // progress, then the generate button.
                !data.open -> PlusLock("«${TITLE[kind]}» входит в GarvoVia Плюс.", nav)
                data.needBirth -> GhostPill("Добавить данные рождения", onClick = { nav.goTab("profile") }, full = true)
                busy.value -> Text("Звёзды составляют твой разбор — это займёт около минуты…", style = Type.body)
                else -> {
                    CtaButton("Составить мой разбор", onClick = {
                        // The old error is cleared before the request so a retry does not show a
                        // stale message.
                        busy.value = true; err.value = null
                        scope.launch {
                            // If the response has no report text, drawn stays null and the button
                            // shows again; busy is reset in finally whatever the outcome.
                            try { drawn.value = api.post("/api/life/$kind").obj("report")?.str("text") }
                            catch (e: ApiError) { err.value = e.message } finally { busy.value = false }
                        }
                    })
                    ErrorText(err.value)
                }
            }
        }
    }
}
