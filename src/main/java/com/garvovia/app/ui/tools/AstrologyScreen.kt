/*
 * Renders the astrology tool. The first view has three input forms (natal chart, pair
 * compatibility, solar return), today's sky and a list of items. Three report screens replace that
 * view once a calculation id is known. AstrologyScreen keeps the opened (kind, id) pair in state:
 * the forms set it through their onReport callbacks, or a c, p or s query parameter sets it on
 * entry, and the matching report screen is then composed instead of the forms. Each report screen
 * loads its report keyed on the id and a version counter, and a successful payment bumps that
 * counter so the report is loaded again. While a report's book is pending, it is reloaded every
 * four seconds until a book that is no longer pending arrives.
 */
package com.garvovia.app.ui.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.garvovia.app.data.Api
import com.garvovia.app.data.AstroPairConfig
import com.garvovia.app.data.AstroPairPerson
import com.garvovia.app.data.AstroPairReport
import com.garvovia.app.data.AstroPosition
import com.garvovia.app.data.AstroReport
import com.garvovia.app.data.AstroSolarReport
import com.garvovia.app.data.AstroTransits
import com.garvovia.app.data.HdBook
import com.garvovia.app.data.LockedTitle
import com.garvovia.app.data.Me
import com.garvovia.app.data.SkyNow
import com.garvovia.app.garvovia
import com.garvovia.app.ui.components.BirthFields
import com.garvovia.app.ui.components.BirthState
import com.garvovia.app.ui.components.BookChapters
import com.garvovia.app.ui.components.ChoiceChip
import com.garvovia.app.ui.components.CityPicker
import com.garvovia.app.ui.components.CtaButton
import com.garvovia.app.ui.components.ErrorText
import com.garvovia.app.ui.components.ItemsList
import com.garvovia.app.ui.components.MoonDisc
import com.garvovia.app.ui.components.OutlineButton
import com.garvovia.app.ui.components.Panel
import com.garvovia.app.ui.components.PaySheet
import com.garvovia.app.ui.components.PdfButton
import com.garvovia.app.ui.components.Purchase
import com.garvovia.app.ui.components.ScreenColumn
import com.garvovia.app.ui.components.Show
import com.garvovia.app.ui.components.SvgChart
import com.garvovia.app.ui.components.SvgStyles
import com.garvovia.app.ui.components.priceText
import com.garvovia.app.ui.components.rememberRemote
import com.garvovia.app.ui.main.openHref
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Formats an orb value with two decimal places, independent of the device locale.
private fun orb(x: Double): String = String.format(Locale.US, "%.2f", x)

@Composable
fun AstrologyScreen(me: Me, query: String, nav: NavController) {
    val ctx = LocalContext.current
    val api = ctx.garvovia.api
    val q = queryUri(query)
    // ?c=|p=|s=<id> сразу открывает соответствующий расчёт.
    val openParam = listOf("c", "p", "s")
        .firstNotNullOfOrNull { k -> q.getQueryParameter(k)?.let { k to it } }
    // The link's pair seeds this state only on first composition; the forms overwrite it later,
    // and clearing it returns to the forms. Keys are tried in the order c, p, s, so a query
    // carrying both p=1 and c=2 opens the natal report with id 2.
    val openState = remember { mutableStateOf(openParam) }
    val open = openState.value
    if (open != null) {
        // Keyed on openParam and nav, so the lambda is rebuilt only when the entry link or the
        // controller changes.
        val back: () -> Unit = remember(openParam, nav) {
            // Пришли по ссылке с параметром — назад уходит по стеку навигации;
            // иначе закрываем расчёт и возвращаемся к формам.
            {
                if (openParam != null) nav.popBackStack() else openState.value = null
            }
        }
        // Any key other than p or s falls through to the natal report, which in practice is c.
        when (open.first) {
            "p" -> AstroPairScreen(me, open.second, back)
            "s" -> AstroSolarScreen(me, open.second, back)
            else -> AstroReportScreen(me, open.second, back)
        }
        // Returning here keeps the forms, the sky request and the items list out of composition
        // while a report is open.
        return
    }

    // Keyed on Unit, so recomposition does not change the request's key; the sky block renders
    // only once sky.value is non-null.
    val sky = rememberRemote(Unit) { api.decode(SkyNow.serializer(), api.get("/api/astrology/sky")) }
    // Holds natal, pair or solar; any other value shows the natal form. It is remembered after the
    // early return, so it leaves composition while a report is open and starts again at natal when
    // the forms come back.
    val modeState = remember { mutableStateOf("natal") }
    // This back always pops the navigation stack, unlike the report back above, which may only
    // clear the opened state.
    val back: () -> Unit = remember(nav) { { nav.popBackStack() } }

    ScreenColumn(
        title = "Астрология",
        onBack = back,
    ) {
        Text(
            "Натальная карта: планеты в знаках и домах, асцендент, аспекты и стихии — и транзиты на сегодня. " +
                "Нужны дата, время и место рождения.",
            style = Type.body,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each chip is selected when modeState matches its key and sets that key on tap.
            ChoiceChip("Натальная", modeState.value == "natal", { modeState.value = "natal" })
            ChoiceChip("Совместимость", modeState.value == "pair", { modeState.value = "pair" })
            ChoiceChip("Соляр", modeState.value == "solar", { modeState.value = "solar" })
        }

        // Each form passes a new id to its callback, which stores it with its kind letter; the
        // next composition then takes the early return above and shows that report.
        when (modeState.value) {
            "pair" -> PairForm(me) { openState.value = "p" to it }
            "solar" -> SolarForm(me) { openState.value = "s" to it }
            else -> ChartForm(
                me,
                button = "Построить карту",
                allowNoTime = true,
                noTimeLabel = "Не знаю времени рождения — карта будет без домов и асцендента",
                cityHint = "Город даёт часовой пояс в день рождения и координаты для домов.",
                submit = { input -> fetchAstrologyId(api, input) },
                onReport = { openState.value = "c" to it },
            )
        }

        // The sky block appears only after the request has produced a value.
        sky.value?.let { SkyBlock(it) }
        // Item links open through the navigation controller, using the current context.
        ItemsList("astrology") { href -> nav.openHref(ctx, href) }
    }
}

/**
 * The first person is either one of the user's own charts from the pair config or typed in, and
 * the second is always typed in. The submit hands the people to postPairReport, which passes the
 * new id to onReport.
 */
@Composable
private fun PairForm(me: Me, onReport: (String) -> Unit) {
    val api = LocalContext.current.garvovia.api
    val scope = rememberCoroutineScope()
    // Fetched under the key Unit; config.value stays null until the response is decoded.
    val config = rememberRemote(Unit) { api.get("/api/astrology/pair/config")
        .let { api.decode(AstroPairConfig.serializer(), it) } }

    // [своя] и [собеседник]
    val people = remember { listOf(
        BirthState().apply { fill(me.user?.birth) },
        BirthState(),
    ) }

    // null means not decided yet, an empty string means the first person is entered by hand, and
    // any other value is the id of an own chart.
    var own by remember { mutableStateOf<String?>(null) }
    // Only a run that still finds own null assigns it, so a later user choice is never
    // overwritten. It picks the first own chart's id, or an empty string when there is none or
    // when config.value is still null at that run.
    LaunchedEffect(config.value) {
        if (own == null) own = config.value?.own?.firstOrNull()?.id ?: ""
    }

    var busy by remember { mutableStateOf(false) }
    var calcError by remember { mutableStateOf<String?>(null) }

    Panel {
        Text(
            "Сравнение двух натальных карт: аспекты между планетами двоих " +
                "и дома, которые каждый задевает в жизни другого.",
            style = Type.small,
        )
        Spacer(Modifier.height(10.dp))

        Text("Первый человек", style = Type.h3)
        // свои карты — из /api/astrology/pair/config
        val ownCharts = config.value?.own.orEmpty()
        // With no own charts, no chips are shown, and whether the first person's fields appear
        // depends on own alone.
        if (ownCharts.isNotEmpty()) {
            ownCharts.forEach { o ->
                ChoiceChip(o.label, own == o.id, onClick = { own = o.id },
                    modifier = Modifier.padding(vertical = 3.dp))
            }
            // The manual-entry chip stands for the empty-string value of own.
            ChoiceChip("Ввести данные первого человека", own == "",
                onClick = { own = "" },
                modifier = Modifier.padding(vertical = 3.dp))

            Spacer(Modifier.height(8.dp))
        }
        // The first person's fields show while own is null or empty, so they are visible before
        // the config has decided.
        if (own.isNullOrEmpty()) BirthFields(people[0])

        Spacer(Modifier.height(8.dp))
        Text("Второй человек", style = Type.h3)
        // The second person is always entered by hand.
        BirthFields(people[1])

        // Shows the message that postPairReport passes back through its error setter.
        ErrorText(calcError)
        CtaButton(
            "Рассчитать совместимость",
            busy = busy,
            onClick = {
                // при выбранной своей карте первый человек не проверяется и не отправляется
                val hasOwn = !own.isNullOrEmpty()
                val toSend = if (hasOwn) people.drop(1) else people
                if (toSend.any { !it.validate(requireName = false) }) return@CtaButton
                busy = true; calcError = null
                scope.launch {
                    // Busy and error are passed as setters so postPairReport can update them from
                    // the coroutine.
                    postPairReport(onReport, api, hasOwn, own, toSend, { calcError = it }, { busy = it })
                }
            },
        )
    }
}

// The solar-return form: its state, its layout and the submit action.

// ─── СОЛЯР ─────────────────────────────────────────────────────────────────

@Composable
private fun SolarForm(me: Me, onReport: (String) -> Unit) {
    val ctx = LocalContext.current
    val api = ctx.garvovia.api
    val scope = rememberCoroutineScope()

    // The birth data is prefilled from the user's profile, and timeUnknown is forced off, because
    // the form asks for an exact birth time.
    val birth = remember {
        BirthState().apply {
            fill(me.user?.birth)
            timeUnknown = false
        }
    }
    // Only its cityQuery and city are checked here; the whole state is passed to postSolarReport.
    val place = remember { BirthState() }

    // The Calendar is captured once, so the offered years stay fixed for as long as this form
    // stays composed.
    val today = remember { Calendar.getInstance() }
    val currentYear = today.get(Calendar.YEAR)
    // The initial year is derived once from the prefilled date. Example: digits 15031990 give
    // month1 = 2 and day 15. On 10 March, Calendar.MONTH is also 2 and 15 > 10, so the birthday
    // has not passed and the default is last year. Fewer than four digits fall back to the current
    // year.
    var year by remember {
        mutableIntStateOf(
            run {
                val d = birth.dateDigits
                if (d.length < 4) currentYear
                else {
                    // Date digits are DDMM…; until this year's birthday the current solar year began last year.
                    val (month1, day) = d.substring(2, 4).toInt() - 1 to d.substring(0, 2).toInt()
                    // Calendar.MONTH is zero-based, hence the minus one on the parsed month; a
                    // birthday that falls today counts as passed.
                    val birthdayPassed = month1 < today.get(Calendar.MONTH) ||
                            (month1 == today.get(Calendar.MONTH) && day <= today.get(Calendar.DAY_OF_MONTH))
                    if (birthdayPassed) currentYear else currentYear - 1
                }
            }
        )
    }
    var loading by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // Only the previous, current and next years are offered, and the default above is always one
    // of them.
    val choices = listOf(currentYear - 1, currentYear, currentYear + 1)

    Panel {
        Text(
            "Соляр — карта года от дня рождения до следующего: Солнце возвращается в тот же градус, что при рождении. Нужны точное время и город рождения.",
            style = Type.small
        )
        Spacer(Modifier.height(10.dp))
        BirthFields(birth)

        Text("Какой год", style = Type.label)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            choices.forEach { y ->
                ChoiceChip(
                    y.toString(),
                    year == y,
                    { year = y })
            }
        }
        // Echoes the chosen year, so the user sees which birthday starts the period.
        Text(
            "Год с дня рождения в $year году",
            style = Type.small,
            modifier = Modifier.padding(top = 6.dp, bottom = 10.dp)
        )
        // The picker's error is fixed to null; problems with this city surface through err below
        // instead.
        CityPicker(
            state = place,
            error = null,
            hint = "Если не знаешь — оставь пустым: возьмём город рождения.",
            label = "Где встретишь этот день рождения"
        )

        ErrorText(err)

        // err is cleared first, so each tap shows at most the message from that attempt.
        val run = {
            err = null
            if (birth.validate(requireName = false)) {
                // Checks run in order: a missing birth city blocks first, then a place that was
                // typed but not picked from the suggestions. An untyped place passes.
                when {
                    birth.city == null -> err = "Для соляра нужен город рождения из списка: по нему считаются дома."
                    place.cityQuery.isNotBlank() && place.city == null -> err = "Выбери из списка подсказок город, где встретишь день рождения"
                    else -> {
                        loading = true
                        scope.launch {
                            // An empty place falls back to the birth city on the server; the
                            // spinner is cleared on both success and error.
                            postSolarReport(onReport, api, birth, place, year, { err = it }, { loading = it })
                        }
                    }
                }
            }
        }
        CtaButton("Построить соляр", run, busy = loading)
    }
}

/**
 * Loads the pair report for id and shows each person with a summary and a wheel. Then come the
 * closest aspects between the two charts, and finally the book block, whose unlock bumps version.
 */
@Composable
private fun AstroPairScreen(me: Me, id: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val api = ctx.garvovia.api
    // Bumped after an unlock so the report is loaded again.
    var version by remember { mutableIntStateOf(0) }
    // Keyed on id and version, so bumping version loads the same report again.
    val remote = rememberRemote(id, version) {
        api.decode(AstroPairReport.serializer(), api.get("/api/astrology/pair/$id"))
    }
    val r = remote.value
    ScreenColumn(onBack = onBack) {
        if (r == null) {
            // While r is null, only remote.Show is composed and the rest of the column is skipped.
            remote.Show { Spacer(Modifier.height(1.dp)) }
            return@ScreenColumn
        }
        Text("Совместимость карт", style = Type.small)
        // Names are joined with the Russian word for "and", so ["A", "B"] becomes "A и B".
        Text(r.names.joinToString(" и "), style = Type.h1)
        r.people.forEach { p ->
            Text(p.name, style = Type.h2)
            // listOfNotNull drops the ascendant when it is null, leaving only Sun and Moon joined
            // by a middle dot.
            Text(
                listOfNotNull("Солнце — ${p.summary.sun}", "Луна — ${p.summary.moon}", p.summary.asc?.let { "Асцендент — $it" }).joinToString(" · "),
                style = Type.accent,
            )
            Panel(padding = 8.dp) { AstroPairPersonPanel(p) }
            // Shown under a person whose birth time is unknown.
            if (!p.timeKnown) Text("Время рождения неизвестно: без домов и асцендента, Луна приблизительная.", style = Type.small.copy(color = Palette.gold))
        }
        // The aspects section is left out entirely when the list is empty.
        if (r.aspects.isNotEmpty()) {
            ToolSection("Самые точные аспекты между картами") { AstroPairAspects(r) }
        }
        // verifyAction reloads the book through fetchPairBook while it is pending; onUnlocked
        // bumps version so the paid report is loaded again.
        AstroBookPart(me = me, reportId = r.id, book = r.book, locked = r.locked, price = r.price, demoMode = r.demoMode,
            pdfLabel = "Скачать книгу-разбор о вас двоих в PDF", pdfPath = "/astrology/pair/${r.id}/pdf", pdfName = "sovmestimost-kart.pdf",
            fullLabel = "Полный разбор совместимости", productTitle = "вся книга совместимости",
            verifyPath = "/api/astrology/pair/${r.id}/order",
            verifyAction = { fetchPairBook(api, id) },
            onUnlocked = { version++ }, onBack = onBack)
    }
}

/**
 * Результат натальной карты: шапка, позиции, книга, кнопка PDF, оплата.
 */
@Composable
private fun AstroReportScreen(me: Me, id: String, onBack: () -> Unit) {
    val api = LocalContext.current.garvovia.api
    // Bumped after payment so the report is loaded again.
    var version by remember { mutableIntStateOf(0) }
    val remote = rememberRemote(id, version) {
        api.decode(AstroReport.serializer(), api.get("/api/astrology/$id"))
    }
    val report = remote.value
    val fileError = remember { mutableStateOf<String?>(null) }
    // Shared with AstroBookUnlock, whose button sets it, and with the PaySheet below, which clears
    // it.
    val paying = remember { mutableStateOf(false) }
    ScreenColumn(onBack = onBack) {
        // The elvis returns from the column lambda after composing remote.Show, so nothing below
        // renders until the report has loaded.
        val r = report ?: return@ScreenColumn remote.Show { }
        // A non-empty locked list marks the book as unpaid; this drives the demo note, the PDF
        // block and the unlock panel.
        val unpaid = r.locked.isNotEmpty()
        if (unpaid && r.demoMode) {
            Text("Демо-режим: оплата не производится, деньги не списываются", style = Type.small.copy(color = Palette.gold))
        }
        Text("Натальная карта", style = Type.small)
        // A blank or missing name falls back to a generic title.
        Text(
            text = r.name?.takeIf { it.isNotBlank() } ?: "Твоя карта",
            style = Type.h1,
        )
        val sign =
            listOfNotNull(
                "Солнце — ${r.summary.sun}",
                "Луна — ${r.summary.moon}",
                r.summary.asc?.let { "Асцендент — $it" },
            ).joinToString(" · ")
        Text(sign, style = Type.accent)

        Panel(padding = 8.dp) {
            AstroReportPanel(r)
        }

        PositionsTable(r.positions, r.angles, r.timeKnown)

        Text(
            buildString {
                // A manual tzSource shows only the offset; any other source shows the zone
                // together with its offset at the moment of birth.
                if (r.birth.tzSource == "manual") {
                    append("Смещение указано вручную: UTC${r.birth.offset}")
                } else {
                    append("Часовой пояс ${r.birth.tz}, в момент рождения UTC${r.birth.offset}")
                }
                append(".")
                // A null house system adds nothing; any system other than placidus is described as
                // Porphyry.
                when (r.houseSystem) {
                    null -> {}
                    "placidus" -> append(" Дома — Плацидус.")
                    else -> append(" Дома — Порфирий: за полярным кругом Плацидус не определён.")
                }
                append(" Тропический зодиак, положения планет — по эфемеридам NASA JPL DE440, узел истинный, Лилит — средний апогей.")
            },
            style = Type.small,
        )
        // The optional birth note is shown in gold under the explanation.
        r.birth.note?.let { Text(it, style = Type.small.copy(color = Palette.gold)) }

        // The transits section appears only when the report carries transits.
        r.sections.transits?.let {
            ToolSection("Транзиты сегодня") {
                AstroTransitsContent(it)
            }
        }

        // Книга хранится в состоянии и догружается, пока она не готова.
        val book = remember(r) { mutableStateOf(r.book) }
        // Reading pending here makes it a key of the effect below, so the effect restarts when it
        // flips.
        val bookPending = book.value.pending
        // Перезапуск при смене карты или статуса книги.
        LaunchedEffect(r.id, bookPending) { loadAstroReportBook(book, api, id) }

        // The PDF block appears only for a paid book; a pending book shows a progress line in
        // place of the button.
        if (!unpaid) {
            val bk = book.value
            if (bk.pending) {
                Text("Собираем PDF файл…", style = Type.h3.copy(color = Palette.accentHi))
            } else {
                PdfButton(
                    label = "Скачать книгу-разбор о себе в PDF",
                    path = "/astrology/${r.id}/pdf",
                    fileName = "natalnaya-karta.pdf",
                )
                ErrorText(fileError.value)
            }
        }
        BookChapters(book.value, unpaid)
        // The unlock panel waits until the book is no longer pending, because its text lists the
        // book's titles and chapter count.
        if (unpaid && !book.value.pending) {
            Panel {
                AstroBookUnlock("Полный разбор карты", "вся книга о тебе", me, r.price, r.demoMode, book, paying)
            }
        }

        // Leaves through onBack: back to the forms, or out of the screen when it was opened by a
        // link.
        OutlineButton("Новая карта", onBack)
    }
    // The sheet is composed outside the column, only while paying is set and a report is loaded.
    if (paying.value && report != null) PaySheet(
        Purchase(
            "Полный разбор карты", report.price ?: 0, "Открыть", "${report.book.total} глав",
            demoMode = report.demoMode,
            order = { api.post("/api/astrology/${report.id}/order", it) },
        ),
        onDismiss = { paying.value = false },
        onPaid = { paying.value = false; version++ },
    )
}

// The natal wheel, drawn with the shared wheel styles.
@Composable
private fun AstroReportPanel(report: AstroReport) {
    SvgChart(report.wheel, SvgStyles.WHEEL)
}

// Пока книга собирается, карта перечитывается каждые 4 секунды, и её книга заменяет прежнюю.
private suspend fun loadAstroReportBook(book: MutableState<HdBook>, api: Api, id: String) {
    // The loop ends when a reload brings a book that is no longer pending. That change also
    // restarts the caller's effect, and the restarted run finds nothing pending and returns at
    // once.
    while (book.value.pending) {
        // Waits 4000 ms before each reload, so the first check comes four seconds after the book
        // is seen as pending.
        delay(4_000)
        // A failed reload is dropped and the old book is kept.
        runCatching { api.decode(AstroReport.serializer(), api.get("/api/astrology/$id")).book }
            .getOrNull()?.let { book.value = it }
    }
}

@Composable
private fun AstroTransitsContent(transits: AstroTransits) {
    // The Moon's phase title and its text open the section as one sentence.
    Text(text = transits.sky.moon.phaseTitle + ". " + transits.sky.moon.text, style = Type.accent, modifier = Modifier)
    // An empty item list gets a note about the 1° orb in place of an empty section.
    if (transits.items.isEmpty()) { Text(text = "Сегодня точных транзитов к твоей карте нет (орбис 1°): спокойный день без сильных акцентов.", style = Type.body, modifier = Modifier.padding(top = 8.dp)) }
    for (t in transits.items) {
        // Each transit line gives the orb to two decimals (for example, 0.5 becomes 0.50), then
        // whether it is applying or separating, then its approximate duration.
        ListItem(title = t.title, sub = "Орбис " + orb(t.orb) + "°, " + (if (t.applying) "сходящийся" else "расходящийся") + ". Длится примерно " + t.duration + ".", text = t.text)
    }
}

// One person's wheel in the pair report, with the shared wheel styles.
@Composable
private fun AstroPairPersonPanel(person: AstroPairPerson) {
    SvgChart(person.wheel, SvgStyles.WHEEL)
}

@Composable
private fun AstroPairAspects(report: AstroPairReport) {
    // Each aspect between the charts shows its orb to two decimals.
    for (note in report.aspects) { ListItem(title = note.title, sub = "Орбис ${orb(note.orb)}°", text = note.text) }
}

/** Загружает отчёт солнечного года `/api/astrology/solar/<id>` и возвращает его книгу. */
private suspend fun fetchSolarBook(api: Api, id: String): HdBook =
    api.decode(AstroSolarReport.serializer(), api.get("/api/astrology/solar/$id")).book

/** Solar-year screen. Bumping the version after payment re-fetches the report. */
@Composable
private fun AstroSolarScreen(me: Me?, id: String, onBack: () -> Unit) {
    val api = LocalContext.current.garvovia.api
    val version = remember { mutableIntStateOf(0) }

    // Keyed on id and version.intValue, so a bump loads the same report again.
    val remote = rememberRemote(id, version.intValue) {
        api.decode(AstroSolarReport.serializer(), api.get("/api/astrology/solar/$id"))
    }
    val r = remote.value

    ScreenColumn(onBack = onBack) {
        // Until the report loads, only remote.Show is composed.
        if (r == null) { remote.Show { }; return@ScreenColumn }

        Text("Соляр — карта года", style = Type.small)
        Text(
            if (r.name.isNullOrBlank()) "Год с дня рождения ${r.year}"
            else "${r.name}: год с дня рождения ${r.year}",
            style = Type.h1,
        )
        // A missing ascendant of the year leaves the text after its dash empty.
        Text(
            "Асцендент года — ${r.summary.asc ?: ""} · Солнце — ${r.summary.sun} · Луна — ${r.summary.moon}",
            style = Type.accent,
        )
        Panel(padding = 8.dp) { SvgChart(r.wheel, SvgStyles.WHEEL) }

        // Houses are always shown here; the solar form forces a known birth time and requires a
        // birth city.
        PositionsTable(r.positions, r.angles, true)
        // The time zone in brackets is added only when at.tz is present.
        Text(
            "Солнце возвращается в свой градус ${r.at.date} в ${r.at.time} по местному времени" +
                (r.at.tz?.let { " ($it)" } ?: "") + ". " +
                "Соляр описывает год от этого дня рождения до следующего.",
            style = Type.small,
        )

        // Each key line is prefixed with a dash.
        ToolSection("Главное в карте года") {
            r.keys.forEach { line ->
                Text(text = "— $line", style = Type.body, modifier = Modifier.padding(vertical = 4.dp))
            }
        }
        // verifyAction is rebuilt only when api or id changes; onUnlocked is created once, since the
        // version state object it bumps stays the same across recompositions.
        AstroBookPart(
            me = me,
            reportId = r.id,
            book = r.book,
            locked = r.locked,
            price = r.price,
            demoMode = r.demoMode,
            pdfLabel = "Скачать книгу-разбор о себе в PDF",
            pdfPath = "/astrology/solar/${r.id}/pdf",
            pdfName = "solyar.pdf",
            fullLabel = "Полный разбор года",
            productTitle = "весь разбор года",
            verifyPath = "/api/astrology/solar/${r.id}/order",
            verifyAction = remember(api, id) { suspend { fetchSolarBook(api, id) } },
            onUnlocked = remember { { version.intValue = version.intValue + 1 } },
            onBack = onBack,
        )
    }
}

/**
 * Shows a moon disc with the phase and the lit percentage, the Moon's text, and one row per planet
 * position. Retrograde notes follow at the end.
 */
@Composable
private fun SkyBlock(sky: SkyNow) {
    ToolSection("Небо сегодня") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            MoonDisc(sky.moon.phase, sky.moon.angle, 72.dp)
            Spacer(Modifier.width(14.dp))
            Column {
                // lit is printed followed by a percent sign.
                Text(sky.moon.phaseTitle + ", освещено " + sky.moon.lit + " %", style = Type.h3)
                Text(sky.moon.phaseText, style = Type.small)
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(sky.moon.text, style = Type.body)
        Spacer(Modifier.height(10.dp))
        // The title takes the remaining width through its weight, and the sign and degree sit at
        // the end of the row.
        for (p in sky.positions) {
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                Text(p.title, style = Type.small, modifier = Modifier.weight(1f))
                // " R" is appended to the degree only when retro is set.
                Text(p.signTitle + " " + p.degree + if (p.retro) " R" else "", style = Type.label.copy(color = Palette.ink))
            }
        }
        // Each retrograde note is its own paragraph.
        for (r in sky.retro) {
            Text(r.text, style = Type.small, modifier = Modifier.padding(top = 8.dp))
        }
    }
}

// Draws a book's PDF block, its chapter list, the unlock panel and the payment sheet.
// While the book is still being built it is reloaded every few seconds.
@Composable
private fun AstroBookPart(
    me: Me?, reportId: String, book: HdBook, locked: List<LockedTitle>, price: Int?, demoMode: Boolean,
    pdfLabel: String, pdfPath: String, pdfName: String, fullLabel: String, productTitle: String,
    verifyPath: String, verifyAction: suspend () -> HdBook, onUnlocked: () -> Unit, onBack: () -> Unit,
) {
    val api = LocalContext.current.garvovia.api
    // The book is copied into state keyed on the book passed in. A reloaded report with a new book
    // resets it, while polling replaces it in place.
    val currentBook = remember(book) { mutableStateOf(book) }
    val showPay = remember { mutableStateOf(false) }
    val bookPending = currentBook.value.pending
    // Restarts when the report id or the pending flag changes; once pending turns false, the
    // restarted effect exits at once.
    LaunchedEffect(reportId, bookPending) {
        while (currentBook.value.pending) {
            delay(4_000)
            // A failed call yields null and leaves the current book; the loop tries again after
            // the next delay.
            val fresh = runCatching { verifyAction() }.getOrNull()
            if (fresh != null) currentBook.value = fresh
        }
    }

    // The PDF block appears only when nothing is locked; otherwise the unlock panel is shown
    // instead.
    if (locked.isEmpty()) {
        if (currentBook.value.pending) Text("Собираем PDF файл…", style = Type.h3.copy(color = Palette.accentHi))
        else PdfButton(pdfLabel, pdfPath, pdfName)
    }
    // Chapters always render, flagged as locked when any title is locked.
    BookChapters(currentBook.value, locked.isNotEmpty())

    // The unlock panel stays hidden while the book is still being built.
    if (locked.isNotEmpty() && !currentBook.value.pending) {
        Panel { AstroBookUnlock(fullLabel, productTitle, me, price, demoMode, currentBook, showPay) }
    }
    // A new-calculation button always ends the block and leaves through onBack.
    OutlineButton("Новый расчёт", onBack)

    // Unlike on the natal screen, the pay sheet here is composed inside the caller's column, right
    // after this block.
    if (showPay.value) {
        // Posts the order to verifyPath; it is remembered per api and path, so the Purchase gets
        // the same lambda across recompositions.
        val order: suspend (JsonObject) -> JsonObject = remember(api, verifyPath) { { data -> api.post(verifyPath, data) } }
        // A missing price becomes 0, and the subtitle gives the chapter count of the current book.
        val purchase = Purchase(
            fullLabel, price ?: 0, "Открыть", "${currentBook.value.total} глав",
            demoMode = demoMode, order = order,
        )
        // Payment closes the sheet and calls onUnlocked, which in both callers bumps their version
        // so the report is loaded again.
        PaySheet(purchase, onDismiss = { showPay.value = false }, onPaid = { showPay.value = false; onUnlocked() })
    }
}

// Unlock panel of a locked book: what opens, and the button that starts the payment.
@Composable
private fun AstroBookUnlock(
    title: String, what: String, me: Me?, price: Int?, demoMode: Boolean,
    book: MutableState<HdBook>, paying: MutableState<Boolean>,
) {
    Text(
        text = title,
        style = Type.h2,
        modifier = Modifier,
    )
    Spacer(modifier = Modifier.height(6.dp))
    // Lists every chapter title after the first, cutting each up to its first ". " and lowercasing
    // the rest. ["1. Введение", "2. Любовь"] gives "любовь"; a title without ". " is kept whole
    // before lowercasing.
    Text(
        text = "Откроется ${what}: ${book.value.titles.drop(1).joinToString(", ") { it.substringAfter(". ").lowercase() }} — ${book.value.total} глав, и книга в PDF.",
        style = Type.body,
        modifier = Modifier,
    )
    Spacer(modifier = Modifier.height(12.dp))
    // The button only raises paying, and the caller composes the pay sheet when it sees the flag.
    // A null price shows as 0, and demo mode adds a marker.
    CtaButton(
        text = "Открыть — ${priceText(me, price ?: 0)}${if (demoMode) " (демо)" else ""}",
        onClick = {
            paying.value = true
        },
    )
}

// Table of planet positions; the house column is shown only when houses is true.
@Composable
internal fun PositionsTable(planets: List<AstroPosition>, extra: List<AstroPosition>, houses: Boolean) {
    // One rounded shape serves both the clip and the border, so the header background stays inside
    // the outline.
    val shape = RoundedCornerShape(12.dp)
    Column(Modifier.fillMaxWidth().clip(shape).border(1.dp, Palette.line, shape)) {
        // The house header is added only when houses is true, matching the optional cell in each
        // row.
        val headers = listOf("Планета", "Знак", "Градус") + if (houses) listOf("Дом") else emptyList()
        Row(Modifier.fillMaxWidth().background(Color(0xFF1A1233)).padding(horizontal = 12.dp, vertical = 8.dp)) {
            // The first column is weighted 1.3 against 1 for the others, the same as in each data
            // row.
            headers.forEachIndexed { i, h ->
                Text(
                    h,
                    style = Type.small.copy(fontSize = 13.sp),
                    modifier = Modifier.weight(if (i == 0) 1.3f else 1f),
                )
            }
        }
        (planets + extra).forEach { p ->
            HorizontalDivider(color = Palette.line)
            // Each row follows a divider; planets come first, then the extra positions, which the
            // callers here fill with the angles.
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
                // A blank short label falls back to the full title.
                Text(
                    if (p.short.isBlank()) p.title else p.short,
                    style = Type.label.copy(color = Palette.ink),
                    modifier = Modifier.weight(1.3f),
                )
                Text(p.signTitle, style = Type.body.copy(fontSize = 15.sp), modifier = Modifier.weight(1f))
                Text(p.degree + if (p.retro) " R" else "", style = Type.body.copy(fontSize = 15.sp), modifier = Modifier.weight(1f))
                if (houses) {
                    // A position without a house shows a dash.
                    Text(p.house?.toString() ?: "—", style = Type.body.copy(fontSize = 15.sp), modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
