/*
 * Compose screens for a library of practices and for one practice, with players for breathing,
 * timed steps and affirmations, a done mark and a per-day journal. Each screen loads its data from
 * the app API through rememberRemote and draws content only once Show has a loaded value. Each
 * player keeps its own state in remember. The breathing and timer players run their sequence in a
 * coroutine that starts when running becomes true and is cancelled when it turns false, and they
 * keep the screen awake meanwhile. The journal loads the entries first, then saves the text
 * shortly after typing stops.
 */
package com.garvovia.app.ui.practices

import android.media.AudioManager
import android.media.ToneGenerator
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.garvovia.app.ui.main.Routes
import com.garvovia.app.garvovia
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.JournalAnswer
import com.garvovia.app.data.Me
import com.garvovia.app.data.Practice
import com.garvovia.app.data.PracticeBrief
import com.garvovia.app.data.PracticeLibrary
import com.garvovia.app.data.PracticeToday
import com.garvovia.app.ui.components.Caption
import com.garvovia.app.ui.components.CtaButton
import com.garvovia.app.ui.components.MONTHS_GEN
import com.garvovia.app.ui.components.OutlineButton
import com.garvovia.app.ui.components.Field
import com.garvovia.app.ui.components.Panel
import com.garvovia.app.ui.components.ChoiceChip
import com.garvovia.app.ui.components.Show
import com.garvovia.app.ui.components.rememberRemote
import com.garvovia.app.ui.components.ScreenColumn
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type

import java.net.URLEncoder
import java.time.LocalDate

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * A type missing from this map leaves nothing after "Для твоего типа —".
 */
internal val HD_TYPES = mapOf(
    "generator" to "Генератор",
    "manifesting-generator" to "Манифестирующий Генератор",
    "projector" to "Проектор",
    "manifestor" to "Манифестор",
    "reflector" to "Рефлектор",
)

/**
 * Form-encodes a path segment or query value in UTF-8, so spaces become "+" and reserved
 * characters are percent-escaped; used for both practice ids and the mood value.
 */
internal fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

@Composable
fun PracticesHome(me: Me, nav: NavController) {
    val api = LocalContext.current.garvovia.api
    // Keyed on Unit, so the library is fetched once for this composition and not again on
    // recomposition.
    val r = rememberRemote(Unit) { api.decode(PracticeLibrary.serializer(), api.get("/api/practices")) }
    // A null mood means no mood filter; kind starts at "all". Both state holders are passed down
    // so the content can change them, and a new mood value re-keys the "today" request.
    val mood = remember { mutableStateOf<String?>(null) }
    val kind = remember { mutableStateOf("all") }
    // «Подходит сегодня» запрашивается на текущую дату и выбранное настроение.
    val today = rememberRemote(mood.value) {
        // Yields an empty string when no mood is chosen, otherwise "&mood=" plus the encoded
        // value. The leading "&" fits because date is always the first query parameter.
        val moodQ = mood.value?.let { "&mood=${enc(it)}" }.orEmpty()
        api.decode(
            PracticeToday.serializer(),
            api.get("/api/practices/today?date=${LocalDate.now()}${moodQ}"),
        )
    }

    ScreenColumn("Духовные практики", onBack = { nav.popBackStack() }) {
        Text(
            "Дыхание, медитации, ритуалы и аффирмации — настоящие техники с понятными шагами. Выбери, как ты сейчас, и начни с пары минут.",
            style = Type.body,
        )
        // The "today" remote is passed unresolved, so it loads and reloads independently of the
        // library that gates this content.
        r.Show { lib -> PracticesHomeContent(lib, today, mood, kind, nav) }
    }
}

@Composable
fun Toggle(label: String, selected: Boolean, onClick: () -> Unit) = ChoiceChip(label, selected, onClick = onClick)

@Composable
internal fun PracticeCard(brief: PracticeBrief, onClick: () -> Unit) {
    // The whole panel is the tap target; the top line joins the kind title and the length in
    // minutes with a middle dot.
    Panel(Modifier.clickable(onClick = onClick), padding = 16.dp) {
        Text("${brief.kindTitle} · ${brief.minutes} мин", style = Type.small)
        Spacer(Modifier.height(4.dp))
        Text(brief.title, style = Type.h3)
        Spacer(Modifier.height(4.dp))
        Text(brief.lead, style = Type.small.copy(color = Palette.ink2))
    }
}

@Composable
fun PracticeScreen(me: Me, id: String, nav: NavController) {
    val context = LocalContext.current
    val api = context.garvovia.api
    // Keyed on id, so opening another practice refetches; the current local date goes with the
    // request as a query parameter.
    val r = rememberRemote(id) {
        api.decode(
            Practice.serializer(),
            api.get("/api/practices/${enc(id)}?date=${LocalDate.now()}"),
        )
    }
    ScreenColumn(onBack = { nav.popBackStack() }) {
        r.Show { p -> PracticeContent(p, nav) }
    }
}

@Composable
internal fun DoneButton(p: Practice) {
    val api = LocalContext.current.garvovia.api
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    /* Ключ — id практики: отметка не переносится с другой практики. */
    val done = remember(p.id) { mutableStateOf(p.doneToday) }
    // Unlike done, note and busy are not keyed on the practice id. All three holders go to
    // doneRequest, which gets them to update after the request.
    val note = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    if (done.value) {
        Text("Выполнено сегодня", style = Type.label.copy(color = Palette.ok))
    } else {
        // The button is shown only while done is false. busy is set before the coroutine starts,
        // so the busy state appears on the same frame as the tap.
        CtaButton(
            "Отметить выполненной",
            busy = busy.value,
            onClick = {
                busy.value = true
                scope.launch { doneRequest(api, p, haptic, done, note, busy) }
            },
        )
    }
    note.value?.let { Text(it, style = Type.small) }
}

/** Держит экран включённым, пока идёт практика. */
@Composable
private fun KeepAwake(on: Boolean) {
    val view = LocalView.current
    // Keyed on on: every change sets the view flag again, and the disposable from
    // KeepScreenOnDisposable is disposed when on changes or the composable leaves the screen.
    DisposableEffect(on) {
        view.keepScreenOn = on
        KeepScreenOnDisposable(view)
    }
}

/* ── Дыхание: круг, фазы, вибрация ── */

@Composable
internal fun BreathPlayer(p: Practice) {
    // With no breathing pattern the player renders nothing.
    val pat = p.pattern ?: return
    val haptic = LocalHapticFeedback.current

    // Phases with zero seconds are dropped. A null scale marks a hold, where the orb stays at its
    // current size. With inhale 4, hold 7, exhale 8 and the rest 0, three phases remain and one
    // cycle lasts 19 seconds.
    val phases = listOf(
        Phase("Вдох", pat.inhale.toInt(), 1f),
        Phase("Ещё вдох", pat.inhale2.toInt(), 1f),
        Phase("Задержка", pat.hold.toInt(), null),
        Phase("Выдох", pat.exhale.toInt(), .55f),
        Phase("Пауза", pat.holdOut.toInt(), null),
    ).filter { it.seconds > 0 }

    var running by remember { mutableStateOf(false) }
    var label by remember { mutableStateOf("Готов?") }
    var count by remember { mutableStateOf("") }
    var round by remember { mutableStateOf("${pat.cycles} кругов · около ${p.minutes} мин") }
    // scale is the orb's target size and ms is the length of the animation toward it; both change
    // together for each phase.
    var scale by remember { mutableStateOf(.7f) }
    var ms by remember { mutableIntStateOf(0) }
    var button by remember { mutableStateOf("Начать") }

    // Экран не гаснет, пока идёт дыхание.
    KeepAwake(running)

    // The tween length equals the phase length, so the orb grows over the whole inhale and shrinks
    // over the whole exhale instead of jumping.
    val orb = animateFloatAsState(scale, animationSpec = tween(ms), label = "orb")

    // Keyed on running: setting it false cancels this coroutine at its next delay, and setting it
    // true again starts from cycle 1. Timing comes from one-second delays, so the 19-second cycle
    // above takes about 57 seconds over three cycles.
    LaunchedEffect(running) {
        if (!running) return@LaunchedEffect
        for (c in 1..pat.cycles) {
            for (ph in phases) {
                label = ph.title
                round = "Круг $c из ${pat.cycles}"
                // Hold phases leave ms and scale unchanged, so the orb keeps the size reached in
                // the phase before.
                ph.scale?.let { ms = (ph.seconds * 1000); scale = it }
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                for (t in ph.seconds downTo 1) {
                    count = "$t"
                    delay(1000)
                }
            }
        }
        // Reached only when every cycle ends without cancellation. It resets the labels and
        // shrinks the orb back to 0.7 over 1.5 seconds.
        running = false
        label = "Готово"
        count = ""
        ms = 1500
        scale = .7f
        button = "Ещё раз"
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    }

    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(220.dp), contentAlignment = Alignment.Center) {
            Box(
                Modifier
                    .size(220.dp)
                    .scale(orb.value)
                    .clip(CircleShape)
                    .background(
                        Brush.radialGradient(
                            listOf(Color(0xFFF5F3FF), Color(0xFFA78BFA), Color(0xFF7C3AED)),
                        ),
                    ),
            )
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(label, style = Type.h2.copy(color = Color(0xFF1A0B33)))
                if (count.isNotEmpty()) {
                    Text(count, style = Type.h1.copy(color = Color(0xFF1A0B33), fontSize = 40.sp))
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(round, style = Type.small)
        Spacer(Modifier.height(12.dp))
        CtaButton(
            button,
            onClick = {
                if (running) {
                    // Clearing running cancels the loop; the orb eases back to 0.7 over one
                    // second. The next tap restarts from the first cycle, not from the paused
                    // phase.
                    running = false
                    label = "Пауза"
                    count = ""
                    button = "Начать заново"
                    ms = 1000
                    scale = .7f
                } else {
                    // Only the button text is set here; the loop sets the phase label and the
                    // round text once it starts.
                    button = "Остановить"
                    running = true
                }
            },
        )
    }
}

/* ── Таймер: часы по центру, шаги, звонок в конце ── */

@Composable
internal fun TimerPlayer(p: Practice, current: Int, onStep: (Int) -> Unit) {
    val haptic = LocalHapticFeedback.current
    // At least 1, so the division by steps and the index steps - 1 stay valid when the practice
    // has no steps.
    val steps = p.steps.size.coerceAtLeast(1)
    var running by remember { mutableStateOf(false) }
    var clock by remember { mutableStateOf("${p.minutes}:00") }
    var button by remember { mutableStateOf("Начать") }
    // startedAt is part of the effect key, so a new start always relaunches the loop with a fresh
    // origin.
    var startedAt by remember { mutableStateOf(0L) }
    // The running loop reads the step shown now, not the one from when it started.
    val shownStep by rememberUpdatedState(current)

    // Shared by the loop when time runs out and by the "Завершить" button. Clearing running ends
    // the while loop on its next check.
    fun finish() {
        running = false
        clock = "Готово"
        button = "Ещё раз"
        bell()
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    }

    KeepAwake(running)

    /* Время считается от момента старта, а не по числу задержек. */
    LaunchedEffect(running, startedAt) {
        if (!running) return@LaunchedEffect
        // total is in seconds and per is seconds per step. For 10 minutes and 4 steps, total is
        // 600 and per is 150, so at 320 seconds spent the step index is 2, the third step.
        val total = p.minutes * 60
        val per = total.toDouble() / steps
        while (running) {
            // Uses the wall clock since start, so the 500 ms delays cannot add up to drift.
            val spent = ((System.currentTimeMillis() - startedAt) / 1000).toInt()
            val left = (total - spent).coerceAtLeast(0)
            clock = "${left / 60}:${(left % 60).toString().padStart(2, '0')}"
            /* Шаги листаются сами по ходу времени. */
            val now = minOf((spent / per).toInt(), steps - 1)
            // Moves forward only: a step the user already skipped to by hand is not pulled back by
            // the clock.
            if (now > shownStep) onStep(now)
            if (left == 0) {
                finish()
                break
            }
            // Polls twice a second so the shown second changes close to the real second boundary.
            delay(500)
        }
    }

    Panel {
        Text(clock,
            style = Type.h1.copy(fontSize = 48.sp),
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(12.dp))
        CtaButton(
            button,
            onClick = {
                if (running) {
                    running = false
                    button = "Начать заново"
                } else {
                    button = "Остановить"
                    // A restart goes back to step 0 and stamps the start time before running is
                    // set, so the first loop pass counts from this tap.
                    onStep(0)
                    startedAt = System.currentTimeMillis()
                    running = true
                }
            },
        )
        if (running) {
            Spacer(Modifier.height(10.dp))
            // last is true on the final index, where the outline button ends the session at once
            // through finish instead of advancing.
            val last = current >= steps - 1
            OutlineButton(if (last) "Завершить" else "Следующий шаг", onClick = {
                if (last) finish()
                else onStep(current + 1)
            })
        }
    }
}

/** Звонок в конце таймера. */
private fun bell() {
    // Each call creates a new ToneGenerator on the music stream at volume 80 of 100 and plays the
    // beep for 600 ms.
    ToneGenerator(AudioManager.STREAM_MUSIC, 80).startTone(ToneGenerator.TONE_PROP_BEEP2, 600)
}

/* ── Аффирмации: по одной, кнопка — следующая ── */

@Composable
internal fun AffirmationPlayer(lines: List<String>) {
    val haptic = LocalHapticFeedback.current
    // lines must not be empty: lines[0] is read on first composition and the index is taken modulo
    // lines.size. With 5 lines, the tap after the fifth brings i back to 0.
    var i by remember { mutableIntStateOf(0) }
    Panel {
        Text(
            lines[i],
            style = Type.h2,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        Text("${i + 1} из ${lines.size}", style = Type.small, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(12.dp))
        CtaButton("Следующая", onClick = {
            i = (i + 1) % lines.size
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        })
    }
}

/* ── Дневник дня ── */

@Composable
internal fun PracticeJournal(p: Practice) {
    val api = LocalContext.current.garvovia.api
    // ISO text such as year-month-day; entries are matched to today by plain string equality with
    // their date field.
    val today = LocalDate.now().toString()
    val path = "/api/practices/${enc(p.id)}/journal"
    val r = rememberRemote(p.id) { api.decode(JournalAnswer.serializer(), api.get(path)) }

    // Re-created when the loaded answer arrives, prefilled with today's entry text or empty. saved
    // starts equal to it, so the prefill itself triggers no save.
    var note by remember(r.value) {
        mutableStateOf(r.value?.entries?.firstOrNull { it.date == today }?.text.orEmpty())
    }
    /* То, что уже сохранено на сервере, — чтобы не сохранять дважды. */
    var saved by remember(r.value) { mutableStateOf(note) }
    var state by remember { mutableStateOf("Загружаю дневник…") }

    // The status line changes from the loading text only once data is present.
    LaunchedEffect(r.value) { if (r.value != null) state = "Записи хранятся в личном кабинете." }

    /* Сохраняем с паузой после ввода. */
    LaunchedEffect(note) {
        if (r.value == null || note == saved) return@LaunchedEffect
        delay(900)
        try {
            api.post(path, buildJsonObject { put("date", today); put("text", note) })
            saved = note
            state = "Сохранено в личном кабинете"
        } catch (e: ApiError) {
            // Shows the server's message when it is not blank, otherwise a fixed prompt to try
            // again; the text stays in the field either way.
            state = e.message.ifBlank { "Не получилось сохранить: запись осталась в поле, попробуй ещё раз." }
        }
    }

    Panel {
        // Input is cut to 5,000 characters and the status is cleared while typing. The field stays
        // disabled until the entries load.
        Field("Дневник", note, { note = it.take(5_000); state = "" },
            hint = "Что заметил сегодня?", singleLine = false, enabled = r.value != null)
        // A load error, when present, replaces the status text.
        Text(r.error ?: state, style = Type.small)

        // Today's entry is left out because it is already in the editable field above.
        val past = r.value?.entries?.filter { it.date != today }.orEmpty()
        if (past.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text("Прошлые записи", style = Type.h3)
            past.forEach { entry ->
                var open by remember { mutableStateOf(false) }
                val d = runCatching { LocalDate.parse(entry.date) }.getOrNull()
                // Builds day, the name from MONTHS_GEN at index monthValue - 1, and year. A date
                // that fails to parse is shown as the raw string.
                val title = d?.let { "${it.dayOfMonth} ${MONTHS_GEN[it.monthValue - 1]} ${it.year}" } ?: entry.date
                Text(title,
                    style = Type.label.copy(color = Palette.accent),
                    modifier = Modifier.fillMaxWidth().clickable { open = !open }.padding(vertical = 8.dp))
                if (open) Text(entry.text, style = Type.small.copy(color = Palette.ink2))
            }
        }
    }
}
