/*
 * Builds the diary screen: it fetches one DiaryView from the server and passes it to three parts,
 * a check-in form, a week or month chart, and a collapsible list of past days. DiaryScreen owns
 * the fetched value. CheckIn posts the day's answers and hands the returned DiaryView back through
 * onSaved, so the form, chart and list all redraw from the server's response. DiaryDraft holds an
 * unsaved mood outside the composables until a save succeeds.
 */
package com.garvovia.app.ui.diary

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.garvovia.app.data.DiaryDay
import com.garvovia.app.data.DiaryHistory
import com.garvovia.app.data.DiaryView
import com.garvovia.app.data.JournalEntry
import com.garvovia.app.data.Me
import com.garvovia.app.garvovia
import com.garvovia.app.ui.components.ChoiceChip
import com.garvovia.app.ui.components.CtaButton
import com.garvovia.app.ui.components.ErrorText
import com.garvovia.app.ui.components.Field
import com.garvovia.app.ui.components.GhostPill
import com.garvovia.app.ui.components.MONTHS_GEN
import com.garvovia.app.ui.components.Panel
import com.garvovia.app.ui.components.Show
import com.garvovia.app.ui.components.ScreenColumn
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.components.dayTitle
import com.garvovia.app.ui.components.plural
import com.garvovia.app.ui.components.rememberRemote
import com.garvovia.app.ui.main.openHref
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import com.garvovia.app.ui.today.ScaleRow
import java.time.LocalDate
import kotlinx.coroutines.launch

/** Дневник: отметка дня (check-in), графики недели/месяца, журнал. */
@Composable
fun DiaryScreen(me: Me, nav: NavController) {
    val api = LocalContext.current.garvovia.api
    // The fetch is handed today's date as its key argument, and the result lands in view.value,
    // which CheckIn later overwrites after a save.
    val view = rememberRemote(LocalDate.now()) {
        api.decode(DiaryView.serializer(), api.get("/api/diary"))
    }

    val v = view.value
    // A missing view counts as a zero streak, so the subtitle falls back to the plain day title
    // until data arrives.
    val streak = v?.streak ?: 0
    ScreenColumn("Дневник",
        if (streak > 0) "${dayTitle()} · $streak ${plural(streak, "день", "дня", "дней")} подряд"
        else dayTitle(),
    ) {
        AsyncImage(model = api.url("/static/hero-digest.webp"), contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().aspectRatio(2.2857144f).clip(RoundedCornerShape(24.dp)))

        // Until the view exists, only the hero image and Show's state are drawn; returning here
        // keeps the cards from reading a null view.
        if (v == null) {
            view.Show {}
            return@ScreenColumn
        }
        CheckIn(v) { view.value = it }
        WeekCard(v)
        GhostPill("Итоги недели", { nav.navigate("digest") })
        DayList(v.history, v.journal, nav)
    }
}

/**
 * Mood and energy values index these lists as 1 to 5, so a value of 1 picks the first word.
 */
private val MOOD_WORDS = listOf("тяжело", "так себе", "ровно", "хорошо", "отлично")
private val ENERGY_WORDS = listOf("нет сил", "мало", "средне", "много", "через край")
private val WEEKDAYS = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")

/** Число с одним знаком после запятой, без ",0". */
private fun Double.comma(): String =
    (Math.round(this * 10) / 10.0).toString().removeSuffix(".0").replace('.', ',')

/** Отметка дня: настроение, силы, что повлияло, заметка — «Сохранить день». */
@Composable
private fun CheckIn(view: DiaryView, onSaved: (DiaryView) -> Unit) {
    val api = LocalContext.current.garvovia.api
    val scope = rememberCoroutineScope()
    val e = view.entry
    // Every draft field is keyed on view, so a new view from a save resets them from the saved
    // entry. Mood first prefers DiaryDraft.mood, and a stored 0 counts as unset.
    var mood by remember(view) { mutableStateOf(DiaryDraft.mood ?: e?.mood?.takeIf { it > 0 }) }
    var energy by remember(view) { mutableStateOf(e?.energy?.takeIf { it > 0 }) }
    var tag by remember(view) { mutableStateOf(e?.tag) }
    var note by remember(view) { mutableStateOf(e?.note ?: "") }
    // Error, saved message and busy flag are not keyed on view, so the "saved" text survives the
    // view swap that follows a successful post.
    var error by remember { mutableStateOf<String?>(null) }
    var saved by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    Panel {
        Text(view.questions["mood"] ?: "Настроение", style = Type.h3)
        Spacer(Modifier.height(10.dp))
        ScaleRow(mood) {
            // Each change also writes the mood to DiaryDraft and clears both the error and the
            // saved message.
            mood = it; DiaryDraft.mood = it; error = null; saved = null
        }
        Text(mood?.let { MOOD_WORDS[it - 1] } ?: "",
            modifier = Modifier.padding(top = 6.dp, bottom = 12.dp),
            style = Type.small.copy(color = Palette.accent))

        Text(view.questions["energy"] ?: "Силы", style = Type.h3)
        Spacer(Modifier.height(10.dp))
        ScaleRow(energy) { energy = it; error = null; saved = null }
        Text(energy?.let { ENERGY_WORDS[it - 1] } ?: "",
            modifier = Modifier.padding(top = 6.dp, bottom = 12.dp),
            style = Type.small.copy(color = Palette.accent))

        Text(view.questions["tag"] ?: "Что повлияло", style = Type.h3)
        Spacer(Modifier.height(10.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            view.tags.forEach { t ->
                ChoiceChip(t.title, tag == t.id, {
                    // Tapping the selected chip again clears the tag, so at most one tag is
                    // chosen.
                    tag = if (tag == t.id) null else t.id
                    saved = null
                })
            }
        }

        Spacer(Modifier.height(14.dp))
        Field(view.questions["note"] ?: "Заметка", note,
            onChange = { note = it.take(500); saved = null },
            placeholder = "Одна мысль о сегодняшнем дне",
            singleLine = false)

        ErrorText(error)
        saved?.let {
            Text(it, modifier = Modifier.padding(bottom = 8.dp),
                style = Type.small.copy(color = Palette.ok))
        }
        // The label switches to "save changes" when the view already has an entry for the day.
        CtaButton(
            text = if (e != null) "Сохранить изменения" else "Сохранить день",
            busy = busy,
            onClick = {
                val m = mood ?: run { error = "Отметь настроение"; return@CtaButton }
                val en = energy ?: run { error = "Отметь, сколько сил"; return@CtaButton }
                busy = true; error = null
                scope.launch {
                    // Any failure, network or decoding, is caught and its message shown, with a
                    // fixed fallback when there is no message.
                    runCatching {
                        api.decodePost(DiaryView.serializer(), "/api/diary",
                            DiaryPost(m, en, tag, note))
                    }.onSuccess {
                        // The draft is cleared only on success. onSaved replaces the screen's
                        // view, which resets the form's keyed state from the returned entry.
                        DiaryDraft.clear(); saved = "Сохранено ✓"; onSaved(it)
                    }.onFailure { error = it.message ?: "Не удалось сохранить" }
                    // Runs after either outcome, so the button always leaves its loading state.
                    busy = false
                }
            },
        )
    }
}

/** График за неделю или месяц: настроение и силы, сводка. */
@Composable
private fun WeekCard(view: DiaryView) {
    var month by remember { mutableStateOf(false) }
    // The month view falls back to the week when the server sent no month data, even while the
    // month chip is selected.
    val w = (if (month) view.month else null) ?: view.week
    Panel {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(if (month) "Последние 30 дней" else "Неделя",
                modifier = Modifier.weight(1f), style = Type.h3)
            ChoiceChip("Неделя", !month, { month = false })
            Spacer(Modifier.width(6.dp))
            ChoiceChip("Месяц", month, { month = true })
        }
        Spacer(Modifier.height(10.dp))

        val density = LocalDensity.current
        val dowPx = with(density) { 14.sp.toPx() }
        val dayPx = with(density) { 12.5.sp.toPx() }
        Canvas(modifier = Modifier.fillMaxWidth().aspectRatio(2.142857f)) {
            val n = w.days.size.coerceAtLeast(1)
            // The drawing uses a 420-unit design width, and sx scales it. At width 420, h is 148,
            // sy is (148 − 12) / 5 = 27.2, and a value of 5 sits at y = 12, leaving 12 units of
            // room at the top.
            val sx = size.width / 420f
            val h = 148f * sx            // высота зоны 1..5
            val sy = (h - 12f * sx) / 5  // шаг шкалы, 12 * sx запаса сверху
            // Each day gets an equal column, and points sit at the column centre. With 7 days on a
            // 420 width, col is 60 and cx(0) is 30.
            val col = size.width / n
            fun cx(i: Int) = i * col + col / 2

            // сетка шкалы 1..5
            for (v in 1..5) {
                // Gridlines run from value 1 up to 5. The stronger line at h is the baseline for
                // value 0.
                val y = h - v * sy
                drawLine(Palette.line, Offset(0f, y), Offset(size.width, y), 1f)
            }
            drawLine(Palette.lineStrong, Offset(0f, h), Offset(size.width, h), 1f)

            // линии и заливка: силы и настроение
            listOf(
                { d: DiaryDay -> d.energy } to Palette.gold,
                { d: DiaryDay -> d.mood } to Palette.accent,
            ).forEach { (getter, color) ->
                val pts = w.days.mapIndexedNotNull { i, d ->
                    val v = getter(d) ?: return@mapIndexedNotNull null
                    Offset(cx(i), h - v * sy)
                }
                // Energy is drawn before mood, so the mood line paints on top where they overlap.
                if (pts.isEmpty()) return@forEach
                val line = Path().apply { pts.forEachIndexed { i, p -> if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y) } }
                if (pts.size > 1) {
                    val fill = Path().apply {
                        // The fill closes the line down to the baseline at both ends. It needs at
                        // least two points, because a single point would enclose no area.
                        addPath(line); lineTo(pts.last().x, h); lineTo(pts.first().x, h); close()
                    }
                    drawPath(fill, color.copy(alpha = 0.14f))
                }
                drawPath(line, color, style = Stroke(width = 3f * sx, cap = StrokeCap.Round, join = StrokeJoin.Round))
                // Dots shrink when the range is longer than a week, so month columns stay
                // readable.
                pts.forEach { drawCircle(color, radius = (if (n > 7) 2.6f else 4f) * sx, center = it) }
            }

            // подписи по дням: день недели (в месяце — число), ниже число
            val paint = Paint().apply { isAntiAlias = true; textAlign = Paint.Align.CENTER }
            w.days.forEachIndexed { i, d ->
                val isToday = i == n - 1
                // In month mode only today and every fifth day counting back from it get labels.
                // For 30 days these are indices 29, 24, 19 and so on down to 4. Every day of a
                // week is labelled.
                val labelIt = isToday || n <= 7 || (n - 1 - i) % 5 == 0
                if (!labelIt) return@forEachIndexed
                // A date that fails to parse leaves that column without a label instead of
                // throwing inside the draw pass.
                val date = runCatching { LocalDate.parse(d.date) }.getOrNull() ?: return@forEachIndexed
                paint.textSize = dowPx
                paint.color = (if (isToday) Palette.accentHi else Palette.ink2).toArgb()
                paint.isFakeBoldText = isToday
                drawContext.canvas.nativeCanvas.drawText(
                    if (n > 7) "${date.dayOfMonth}" else WEEKDAYS[date.dayOfWeek.value - 1],
                    cx(i), h + 21 * sx, paint)
                // A second row with the day number appears only in week mode, because month mode
                // already shows numbers on the first row.
                if (n <= 7) {
                    paint.textSize = dayPx
                    paint.color = Palette.mist.toArgb()
                    paint.isFakeBoldText = false
                    drawContext.canvas.nativeCanvas.drawText("${date.dayOfMonth}", cx(i), h + 39 * sx, paint)
                }
            }
        }

        // ключ под графиком
        Row(modifier = Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Key(Palette.accent, "настроение")
            Spacer(Modifier.width(16.dp))
            Key(Palette.gold, "силы")
        }

        Spacer(Modifier.height(8.dp))
        // Copied into locals so the null checks below smart-cast for comma().
        val mood = w.mood; val energy = w.energy
        // Averages show only when the period has a count and both averages. Otherwise a fixed "no
        // check-ins yet" line appears.
        Text(
            if (w.count > 0 && mood != null && energy != null)
                "В среднем: настроение ${mood.comma()}, силы ${energy.comma()} — отмечено дней: ${w.count}."
            else "За этот период отметок пока нет.",
            style = Type.small,
        )
        w.tags.forEach { t ->
            Text("${t.title} — ${t.count} ${plural(t.count, "раз", "раза", "раз")}",
                style = Type.small.copy(color = Palette.ink2))
        }
    }
}

/** Ключ графика — квадратик цвета + подпись. */
@Composable
private fun Key(color: Color, text: String) {
    Box(Modifier.size(10.dp).clip(RoundedCornerShape(2.dp)).background(color))
    Spacer(Modifier.width(6.dp))
    Text(text, style = Type.small)
}

/** Journal grouped by day. */
@Composable
private fun DayList(history: List<DiaryHistory>, journal: List<JournalEntry>, nav: NavController) {
    val context = LocalContext.current
    // The dates of check-ins and journal entries are merged and deduplicated. A plain string sort
    // puts the newest first for ISO dates, the format longDate parses.
    val days = (history.map { it.date } + journal.map { it.date }).distinct().sortedDescending()
    // With no dates at all, the panel is not drawn.
    if (days.isEmpty()) return
    // The list starts expanded. Tapping the header row collapses it, and the count stays visible.
    var open by remember { mutableStateOf(true) }
    Panel {
        Row(Modifier.fillMaxWidth().clickable { open = !open },
            verticalAlignment = Alignment.CenterVertically) {
            Text("Все записи", modifier = Modifier.weight(1f), style = Type.h3)
            Text("${days.size}", style = Type.small)
        }
        if (!open) return@Panel
        days.forEachIndexed { idx, date ->
            Spacer(Modifier.height(10.dp))
            if (idx > 0) {
                HorizontalDivider(
                    modifier = Modifier.padding(bottom = 10.dp), color = Palette.line)
            }
            // At most one check-in line per date is shown. The first history item with that date
            // is used.
            val h = history.find { it.date == date }
            Text(buildString {
                append(longDate(date))
                // A journal-only day shows just its date, with no mood or energy.
                if (h != null) {
                    append(" · настроение ${h.mood}, силы ${h.energy}")
                    h.tagTitle?.let { append(" · $it") }
                }
            }, style = Type.label.copy(color = Palette.ink))
            if (h != null && h.note.isNotBlank()) {
                Text(h.note, modifier = Modifier.padding(top = 4.dp),
                    style = Type.small.copy(color = Palette.ink2))
            }
            journal.filter { it.date == date }.forEach { j ->
                Column(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                        .clip(RoundedCornerShape(12.dp)).background(Palette.fieldBg)
                        .clickable(enabled = j.href.isNotBlank()) {
                            nav.openHref(context, j.href)
                        }.padding(12.dp),
                ) {
                    Text(j.title, style = Type.label.copy(color = Palette.accent))
                    if (j.text.isNotBlank()) {
                        Text(j.text, modifier = Modifier.padding(top = 4.dp),
                            style = Type.small.copy(color = Palette.ink2))
                    }
                }
            }
        }
    }
}

/** "15 мая" from "2026-05-15". */
fun longDate(date: String): String = try {
    // MONTHS_GEN is indexed by month value minus one. Any parse failure returns the input string
    // unchanged.
    val d = LocalDate.parse(date)
    "${d.dayOfMonth} ${MONTHS_GEN[d.monthValue - 1]}"
} catch (_: Throwable) { date }
