/*
 * Builds the destiny-matrix tool screens in Compose. MatrixScreen reads the c or p query parameter
 * and shows either the home screen or a report, switching between them through one remembered (id,
 * isPair) state. The home screen offers a single-person form or PairForm, which posts two birth
 * dates and passes the returned report id up through onReport. MatrixReportScreen loads the report
 * and MatrixReportScreenContent renders it; an offer picked anywhere in the report goes into one
 * shared MutableState that opens PaySheet. A finished payment bumps a reload key, and a pending
 * PDF book makes the content poll the same endpoint after five-second pauses until the flag
 * clears.
 */
package com.garvovia.app.ui.tools

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.garvovia.app.data.Api
import com.garvovia.app.data.Highlight
import com.garvovia.app.data.HtmlSection
import com.garvovia.app.data.MatrixReport
import com.garvovia.app.data.Me
import com.garvovia.app.data.Offer
import com.garvovia.app.data.PairConfig
import com.garvovia.app.garvovia
import com.garvovia.app.ui.components.AppIcons
import com.garvovia.app.ui.components.CtaButton
import com.garvovia.app.ui.components.ErrorText
import com.garvovia.app.ui.components.Field
import com.garvovia.app.ui.components.GhostPill
import com.garvovia.app.ui.components.HtmlContent
import com.garvovia.app.ui.components.ItemsList
import com.garvovia.app.ui.components.OutlineButton
import com.garvovia.app.ui.components.Panel
import com.garvovia.app.ui.components.PaySheet
import com.garvovia.app.ui.components.PdfButton
import com.garvovia.app.ui.components.Purchase
import com.garvovia.app.ui.components.Remote
import com.garvovia.app.ui.components.ScreenColumn
import com.garvovia.app.ui.components.Show
import com.garvovia.app.ui.components.SvgChart
import com.garvovia.app.ui.components.SvgStyles
import com.garvovia.app.ui.components.matrixHits
import com.garvovia.app.ui.components.promoPrice
import com.garvovia.app.ui.components.rememberRemote
import com.garvovia.app.ui.main.openHref
import com.garvovia.app.ui.practices.Toggle
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Человекочитаемые названия пакетов по их ключам.
 */
val TIER_NAMES = mapOf(
    "free" to "бесплатно",
    "t1" to "Полный разбор",
    "t2" to "Максимум",
    "pair" to "Полный разбор",
)

/**
 * Roman-numeral labels keyed by tier; Tariffs shows one above each matching offer card and
 * parseFraction builds its numerator from them. Tiers missing from this map, such as "free", get
 * no numeral.
 */
private val NUMERALS = mapOf("t1" to "I", "t2" to "XXI", "upgrade" to "XXI", "pair" to "VI")

/**
 * The prefix only makes Uri.parse produce a hierarchical URL, so parameters are found only when q
 * carries its own "?..." part; for example "?p=42" gives getQueryParameter("p") == "42".
 */
fun queryUri(q: String): Uri = Uri.parse("https://x/" + q)

@Composable
fun MatrixScreen(me: Me, query: String, nav: NavController) {
    // Parsed once per composition and reused by the back handler below, so the back decision
    // always reflects how the screen was first opened.
    val uri = queryUri(query)
    // «c» открывает разбор с флагом false, «p» — с флагом true
    var pair by remember { mutableStateOf(uri.getQueryParameter("c")?.let { it to false } ?: uri.getQueryParameter("p")?.let { it to true }) }
    // Copied to a local val so the null check smart-casts; the delegated var itself cannot be
    // smart-cast.
    val current = pair
    if (current == null) {
        // Picking a report on the home screen only sets this state, so the report replaces the
        // home content without a navigation call.
        MatrixHome(me, nav) { id, isPair -> pair = id to isPair }
    } else {
        // The second element tells the report screen which endpoint family to use: pair reports or
        // single reports.
        MatrixReportScreen(me, current.first, current.second, nav) {
            // если разбор открыт по ссылке — «назад» возвращает на предыдущий экран, иначе на главную матрицы
            if (uri.getQueryParameter("c") != null || uri.getQueryParameter("p") != null) nav.popBackStack()
            else pair = null
        }
    }
}

/**
 * Разбор дроби для плашки на главной ("1 / 1") и числитель/знаменатель для большого
 * рендера на экране разбора. Основа (бесплатная) — всегда потрачена и в числитель
 * дроби не попадает (считается неизменной «точкой входа» в систему), числитель строится
 * только из Ленорман — так плашка на главной отражает реальный путь заказчика:
 * 1 → 2 → 3... по мере покупки пакетов, уровни которых заведомо различаются (Ленорман
 * шагает только I→II→III), поэтому дробь становится секвенцией: числитель номер
 * последнего потраченного пакета, знаменатель фиксирован на III.
 */
fun parseFraction(tiers: List<String>): Triple<String, String, Boolean> {
    // Tier keys are lowercased before lookup and unknown keys are dropped; for example ["T1",
    // "free", "t2"] becomes ["I", "XXI"].
    val num = tiers.map { it.lowercase() }
        .mapNotNull { NUMERALS[it] }
        .filter { it != "0" }
    // The denominator does not depend on the input.
    val den = "III"
    // An empty numerator list gives "0", otherwise the numerals are joined with "+", so the
    // example above yields ("I+XXI", "III", true); the third element is true for every input.
    return Triple(if (num.isEmpty()) "0" else num.joinToString("+"), den, true)
}

@Composable
private fun MatrixHome(
    me: Me,
    controller: NavController,
    onReport: (String, Boolean) -> Unit,
) {
    // Context is needed both for the app api and for opening item links below.
    val context = LocalContext.current
    val api = context.garvovia.api
    val scope = rememberCoroutineScope()
    // «Совместимость» сразу, если инструмент открыт с mode=pair (карточка «Матрица совместимости»).
    var pairMode by remember { mutableStateOf(queryUri(controller.currentBackStackEntry?.arguments?.getString("q").orEmpty()).getQueryParameter("mode") == "pair") }

    // Only the digits of the stored birth date are kept.
    val date = remember { mutableStateOf(me.user?.birth?.birthDate?.filter { it.isDigit() }.orEmpty()) }
    // These four states are passed as MutableState objects so MatrixHomeColumnContent reads and
    // writes the same instances this screen owns.
    val gender = remember { mutableStateOf(me.user?.birth?.gender.orEmpty()) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    ScreenColumn(
        title = "Матрица Судьбы",
        subtitle = "Октаграмма из 22 арканов по дате рождения",
        onBack = { controller.popBackStack() },
    ) {
        Text(
            "Узнай своё предназначение, денежный канал, кармический хвост и прогноз по годам. "
                + "Расчёт по методу Натальи Ладини занимает десять секунд.",
            style = Type.body,
        )

        // Each toggle also clears the shared error so a message from one form does not carry over
        // into the other.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Toggle(
                "Для себя",
                !pairMode,
                { pairMode = false; error.value = null },
            )
            Toggle(
                "Совместимость",
                pairMode,
                { pairMode = true; error.value = null },
            )
        }

        // The single-person form gets the home's own states, while PairForm keeps its own separate
        // fields, error and busy flag.
        if (!pairMode) {
            Panel {
                MatrixHomeColumnContent(scope, api, onReport, date, error, gender, busy)
            }
        } else {
            PairForm(me, onReport)
        }

        // Items listed for the "destiny-matrix" tool open through openHref with this screen's
        // context.
        ItemsList(
            tool = "destiny-matrix",
            onOpen = { controller.openHref(context, it) },
        )
    }
}

@Composable
private fun PairForm(me: Me, onReport: (String, Boolean) -> Unit) {
    val api = LocalContext.current.garvovia.api
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so the pair config is requested once while this form stays in composition.
    val cfg = rememberRemote<PairConfig>(Unit) { api.decode(PairConfig.serializer(), api.get("/api/matrix/pair/config")) }
    // Keyed on the loaded config: before it arrives ownId is null, so the manual fields show; when
    // it arrives the first own record becomes the default choice.
    var ownId by remember(cfg.value) { mutableStateOf(cfg.value?.own?.firstOrNull()?.id) }
    // The n/d pairs hold name and digits-only birth date for the first and second person.
    var n1 by remember { mutableStateOf("") }
    var d1 by remember { mutableStateOf("") }
    var n2 by remember { mutableStateOf("") }
    var d2 by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    Panel {
        Text("Первый человек", style = Type.h3); Spacer(Modifier.height(8.dp))
        // Выбор первого человека из своих расчётов через раскрывающийся список либо ручной ввод.
        val own = cfg.value?.own
        if (!own.isNullOrEmpty()) {
            // The dropdown is only a list of toggles shown under the header row, not a popup menu.
            val expanded = remember { mutableStateOf(false) }
            // A null or stale ownId finds no record, and the label then falls back to the
            // manual-entry text.
            val selected = own.firstOrNull { it.id == ownId }
            val label = selected?.label ?: "Другой человек — ввести дату"
            Row(Modifier.fillMaxWidth().clickable { expanded.value = !expanded.value }.padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Из моих расчётов (${own.size})", style = Type.small)
                    Text(label, style = Type.label.copy(color = Palette.ink))
                }
                // The chevron points up while the list is open and down while it is closed.
                Icon(AppIcons.chevron, null, Modifier.size(20.dp).rotate(if (expanded.value) -90f else 90f), tint = Palette.mist)
            }
            if (expanded.value) {
                Column(Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    own.forEach { o ->
                        Toggle(o.label, ownId == o.id) { ownId = o.id; expanded.value = false }
                    }
                    // Choosing manual entry sets ownId to null, which brings back the name and
                    // date fields below.
                    Toggle("Другой человек — ввести дату", ownId == null) { ownId = null; expanded.value = false }
                }
            }
            Spacer(Modifier.height(10.dp))
        }
        // The first person's fields are needed only when no own record is chosen; a chosen record
        // is sent as "own" instead.
        if (ownId == null) {
            Field("Имя", n1, { n1 = it.take(40) })
            // Input keeps at most eight digits and the mask formats them for display; for example
            // typing 01.02.1990 stores "01021990".
            Field("Дата рождения", d1, { d1 = it.filter(Char::isDigit).take(8); error = null }, placeholder = "ДД.ММ.ГГГГ", keyboard = KeyboardType.Number, mask = "##.##.####")
        }
        Text("Второй человек", style = Type.h3); Spacer(Modifier.height(8.dp))
        Field("Имя", n2, { n2 = it.take(40) })
        // Changing either date clears a previous validation or network error.
        Field("Дата рождения", d2, { d2 = it.filter(Char::isDigit).take(8); error = null }, placeholder = "ДД.ММ.ГГГГ", keyboard = KeyboardType.Number, mask = "##.##.####")
        ErrorText(error)
        // Only the digit count is checked: an own record skips the first date, names may be empty,
        // and values such as "99999999" pass.
        CtaButton("Рассчитать совместимость", busy = busy, onClick = {
            if ((ownId == null && d1.length != 8) || d2.length != 8) { error = "Введи дату рождения в формате ДД.ММ.ГГГГ"; return@CtaButton }
            busy = true
            scope.launch {
                // Any exception from post or decode lands in onFailure, which shows one generic
                // message.
                runCatching {
                    val body = buildJsonObject {
                        // The body has either "own" or the name1/date1 pair, never both, followed
                        // by name2 and date2.
                        if (ownId != null) put("own", ownId) else { put("name1", n1); put("date1", d1) }
                        put("name2", n2); put("date2", d2)
                    }
                    // The report's id is passed on.
                    api.decode(MatrixReport.serializer(), api.post("/api/matrix/pair", body)).id
                }.onSuccess { onReport(it, true) }.onFailure { error = "Не удалось рассчитать совместимость" }
                // Reset after both outcomes so the button becomes usable again.
                busy = false
            }
        })
    }
}

@Composable
private fun MatrixReportScreen(me: Me, orderId: String, homePair: Boolean, navController: NavController, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val api = ctx.garvovia.api
    val scope = rememberCoroutineScope()
    // Bumping this counter changes a key of rememberRemote below and makes it load the report
    // again; the payment sheet does this after a paid order.
    val reloadKey = remember { mutableIntStateOf(0) }
    // The loader is rebuilt only when api, homePair or orderId change; pair reports and single
    // reports use different endpoints and both pass 402 in the extra status set.
    val client = remember(api, homePair, orderId) {
        suspend {
            val path = if (homePair) "/api/matrix/pair/$orderId" else "/api/report/$orderId"
            api.decode(MatrixReport.serializer(), api.get(path, setOf(402)))
        }
    }
    // Keyed on orderId and reloadKey, so opening another report or paying starts a fresh load.
    val state = rememberRemote(orderId, reloadKey.intValue, load = client)
    // A non-null offer means the payment sheet is showing; clearing it closes the sheet.
    val upgradeTarget = remember { mutableStateOf<Offer?>(null) }
    val fileError = remember { mutableStateOf<String?>(null) }
    val report = state.value

    ScreenColumn(onBack = onBack) {
        MatrixReportScreenContent(
            remote = state, api = api, id = orderId,
            pair = homePair, nav = navController,
            me = me, scope = scope, context = ctx,
            report = report, paying = upgradeTarget, fileError = fileError
        )
    }

    // The sheet opens only when both the report and a picked offer exist.
    val offer = upgradeTarget.value
    if (report != null && offer != null) {
        // A promo price of zero switches the sheet button to the promo wording.
        val free = promoPrice(me, offer.price) == 0
        // In demo mode the confirmation note is null and the demo flag is passed on instead.
        val purchase = Purchase(
            if (homePair) "Открыть совместимость" else "Тариф «${offer.title}»",
            offer.price, if (free) "Открыть по промокоду" else "Оплатить",
            offer.features.joinToString(" · "),
            if (report.demoMode) null
            else "Как только платёжный сервис подтвердит оплату, отчёт откроется сам.",
            report.demoMode,
            order = remember<suspend (JsonObject) -> JsonObject>(report, homePair, api, offer) {
                { body ->
                    val path = if (homePair) "/api/matrix/pair/${report.id}/order"
                        else "/api/orders/${report.id}"
                    // The offer's tier is added to whatever body PaySheet builds; the map plus
                    // replaces any "tier" key already in that body.
                    api.post(path, JsonObject(body + ("tier" to JsonPrimitive(offer.tier))))
                }
            }
        )
        // Both callbacks are remembered without keys because they only touch states that live for
        // the whole screen.
        PaySheet(purchase, onDismiss = remember { { upgradeTarget.value = null } }, onPaid = remember { {
            // Closing the sheet and bumping reloadKey together make the report load again with its
            // paid content.
            upgradeTarget.value = null; reloadKey.intValue += 1
        } })
    }
}

internal fun pairTitle(names: List<String>): String {
    // Missing entries default to empty strings, so lists shorter than two names still work.
    val left = names.getOrElse(0) { "" }
    val right = names.getOrElse(1) { "" }
    if (left.isBlank() && right.isBlank()) return "Матрица совместимости"
    // One blank side is filled in; for example ["Аня", ""] gives "Аня и второй: совместимость",
    // while two blanks or an empty list give the generic title.
    return "${left.ifBlank { "Первый" }} и ${right.ifBlank { "второй" }}: совместимость"
}

// Lays out the highlight cards two per row; a lone card in the last row is balanced by a spacer.
@Composable
private fun Highlights(list: List<Highlight>) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        list.chunked(2).forEach { pair ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                pair.forEach { KeyCard(it, Modifier.weight(1f)) }
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun KeyCard(h: Highlight, modifier: Modifier) {
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier = modifier.clip(shape).background(Palette.card)
            .border(1.dp, Palette.cardLine, shape).padding(12.dp)
    ) {
        // Fixed two-line label and title keep cards in the same row at equal heights whatever the
        // text length.
        Text(h.label, style = Type.caption, maxLines = 2, minLines = 2)
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            ArcanaRing(h.n, 40.dp)
            Spacer(Modifier.width(10.dp))
            Text(
                h.title, modifier = Modifier.weight(1f),
                style = Type.h3.copy(fontSize = 18.sp, lineHeight = 21.sp),
                maxLines = 2, minLines = 2, overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(
            "«${h.archetype}»",
            style = Type.caption.copy(fontStyle = FontStyle.Italic),
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * The digit size scales with the ring: 48 percent of the diameter, so a 40.dp ring uses 19.2sp.
 */
@Composable fun ArcanaRing(number: Int, size: Dp) { Box(Modifier.size(size).clip(CircleShape).border(1.5.dp, Palette.accent, CircleShape), contentAlignment = Alignment.Center) { Text("$number", style = Type.h3.copy(color = Palette.gold, fontSize = (size.value * 0.48f).sp, fontWeight = FontWeight.Bold)) } }

@Composable
private fun MatrixChart(r: MatrixReport, onRing: (String) -> Unit) {
    // Reports without a matrix view render nothing here.
    val view = r.matrixView ?: return
    // Tap regions and the selection are tied to the SVG text, so a new chart recomputes hits and
    // drops the old selection.
    val hits = remember(view.svg) { matrixHits(view.svg) }
    var sel by remember(view.svg) { mutableStateOf<String?>(null) }
    Panel(padding = 10.dp) {
        // tapping the selected point again clears the selection
        SvgChart(view.svg, SvgStyles.MATRIX, hits = hits, selectedId = sel, onTap = { sel = if (it == sel) null else it })
        // details of the selected node, or a hint when none is selected
        val n = sel?.let { k -> view.nodes[k] }
        if (n != null) {
            Column(Modifier.fillMaxWidth().padding(top = 8.dp).clip(RoundedCornerShape(12.dp)).background(Palette.panel2).border(1.dp, Palette.lineStrong, RoundedCornerShape(12.dp)).padding(12.dp)) {
                Text(n.label, style = Type.small); Text("${n.n} — ${n.title}", style = Type.h3); Text("«${n.archetype}»", style = Type.small.copy(color = Palette.accent))
            }
        } else Text("Нажми на любую точку, чтобы увидеть её аркан.", style = Type.small, modifier = Modifier.padding(start = 6.dp, top = 6.dp))
        // The locked chip shows only while the ring is closed; it asks for the tier bought by the
        // locked "forecast" section, or "t2" when that section or its buy value is absent.
        if (!view.ringOpen && view.ringChip != null) { Spacer(Modifier.height(8.dp)); GhostPill(view.ringChip, onClick = { onRing(r.locked.firstOrNull{it.id=="forecast"}?.buy ?: "t2") }, locked = true) }
    }
}

// Expandable section panel: a header row with the section title and tier badge, and an
// HTML body shown while the section is open. The "matrix_view" section starts collapsed.
@Composable
private fun SectionPanel(section: HtmlSection, onLink: (String) -> Unit) {
    // Keyed on section id so each section keeps its own open state, and a new section starts from
    // the default again.
    var open by remember(section.id) { mutableStateOf(section.id != "matrix_view") }
    Panel {
        Row(Modifier.fillMaxWidth().clickable { open = !open }, verticalAlignment = Alignment.CenterVertically) {
            Text(section.title, style = Type.h2, modifier = Modifier.weight(1f))
            // Only tiers listed in TIER_NAMES get a badge; "free" uses the ok colour and all
            // others the accent colour.
            TIER_NAMES[section.tier]?.let {
                Text(
                    it,
                    modifier = Modifier
                        .border(1.dp, if (section.tier == "free") Palette.ok.copy(alpha = 0.4f) else Palette.lineStrong, CircleShape)
                        .padding(horizontal = 10.dp, vertical = 3.dp),
                    style = Type.small.copy(color = if (section.tier == "free") Palette.ok else Palette.accent, fontSize = 12.sp),
                )
            }
            Spacer(Modifier.width(8.dp))
            Icon(
                AppIcons.chevron,
                null,
                modifier = Modifier.size(20.dp).rotate(if (open) -90f else 90f),
                tint = Palette.mist,
            )
        }
        // The HTML is composed only while open, and its links go to the handler the caller passes
        // in.
        if (open) {
            Spacer(Modifier.height(10.dp))
            HtmlContent(section.html, onLink = onLink)
        }
    }
}

// Panel listing each locked section with its teaser and an open action,
// followed by the upsell text when the report has offers.
@Composable
private fun LockedPanel(report: MatrixReport, onOpen: (String?) -> Unit) {
    Panel {
        Text("Закрытые разделы", style = Type.h2)
        Spacer(Modifier.height(8.dp))
        // Rows are shown in section order (n), whatever order the report holds them in. The divider
        // goes only between rows, never above the first.
        report.locked.sortedWith(LockedSectionComparator()).forEachIndexed { idx, sec ->
            if (idx > 0) HorizontalDivider(color = Palette.line)
            Row(Modifier.fillMaxWidth().padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Icon(AppIcons.lock, null, modifier = Modifier.size(20.dp), tint = Palette.mist)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(sec.title, style = Type.label.copy(color = Palette.ink))
                    if (sec.teaser.isNotBlank())
                        Text(sec.teaser, style = Type.small)
                }
                Spacer(Modifier.width(8.dp))
                // The click lambda is remembered per handler and section; sec.buy may be null, and
                // the caller then falls back to another offer.
                GhostPill("Открыть", onClick = remember(onOpen, sec) { { onOpen(sec.buy) } })
            }
        }
        // The closing pitch appears only when there is something to buy, and pairId chooses
        // between the pair and the single wording.
        if (report.offers.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Text(
                if (report.pairId != null) "Открой всю совместимость" else "Открой всю матрицу",
                style = Type.h3,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                if (report.pairId != null) {
                    "Образ пары, деньги и быт, чувства и конфликты, задача и кармический хвост, " +
                        "предназначение союза и толкование общей матрицы."
                } else {
                    "Деньги, любовь, предназначение, род, карта здоровья и прогноз на каждый " +
                        "год жизни — в одном отчёте и PDF."
                },
                style = Type.small,
            )
        }
    }
}

// Roman numerals above the tariff cards: NUMERALS, keyed by offer tier.
@Composable
private fun Tariffs(me: Me, list: List<Offer>, onOfferClick: (Offer) -> Unit) {
    Text("Открыть разбор", style = Type.h2)
    // Each offer is priced through promoPrice for this user, and that value drives both the big
    // price and the button text.
    list.forEach {
        val promo = promoPrice(me, it.price)
        // Every tier except "t1" gets the tinted background, and only the best offer gets the
        // accent border.
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(if (it.tier != "t1") Color(0x332E1C60) else Palette.panel).border(1.dp, if (it.best) Palette.accent else Palette.line, RoundedCornerShape(18.dp)).padding(18.dp)) {
            if (it.best) Text("Всё о тебе", Modifier.clip(CircleShape).background(Palette.cta).padding(horizontal = 12.dp, vertical = 4.dp), style = Type.label.copy(color = Color.White))
            NUMERALS[it.tier]?.let { n -> Text(n, Modifier.padding(top = 6.dp), style = Type.h2.copy(color = Palette.gold)) }
            Text(it.title, style = Type.h2)
            it.note?.let { n -> Text(n, style = Type.small) }
            Row(Modifier.padding(vertical = 8.dp), Arrangement.Start, Alignment.Bottom) {
                // The original price appears struck through only when the promo price differs from
                // it.
                Text("$promo ₽", style = Type.h1)
                if (promo != it.price) { Spacer(Modifier.width(10.dp)); Text("${it.price} ₽", style = Type.body.copy(color = Palette.mist, textDecoration = TextDecoration.LineThrough)) }
            }
            it.features.forEach { f -> Row(Modifier.padding(vertical = 3.dp), Arrangement.Start, Alignment.Top) { Icon(AppIcons.check, null, Modifier.padding(top = 3.dp, end = 8.dp).size(16.dp), Palette.ok); Text(f, style = Type.body) } }
            Spacer(Modifier.height(12.dp))
            // The best offer gets the filled button and the others an outline button; a zero promo
            // price switches both to the promo wording.
            if (it.best) CtaButton(if (promo == 0) "Открыть по промокоду" else "Выбрать — $promo ₽", { onOfferClick(it) })
            else OutlineButton(if (promo == 0) "Открыть по промокоду" else "Выбрать — $promo ₽", { onOfferClick(it) })
        }
    }
}

@Composable
private fun ColumnScope.MatrixReportScreenContent(
    report: MatrixReport?,
    remote: Remote<MatrixReport>,
    api: Api,
    pair: Boolean,
    id: String,
    scope: CoroutineScope,
    context: Context,
    nav: NavController,
    me: Me,
    paying: MutableState<Offer?>,
    fileError: MutableState<String?>,
) {
    // Until the first load succeeds, only the Remote state is shown with empty content, and
    // nothing below runs.
    if (report == null) { remote.Show {}; return }

    // Отчёт загружается заново при смене исходного отчёта или флага bookPending.
    var state by remember(report) { mutableStateOf(report) }
    // Because state.bookPending is a key, a load that flips the flag starts the effect again; while
    // the book stays pending, it loads again every 5 seconds.
    LaunchedEffect(report, state.bookPending) {
        // A failed poll leaves state unchanged and the loop tries again after the next pause; once
        // a loaded report clears bookPending the loop ends.
        while (state.bookPending) loadReport(state, api, pair, id) { state = it }
    }
    // Everything below reads this one snapshot so a single composition pass stays consistent.
    val rep = state

    // The demo notice appears only when there are offers that could be paid for.
    if (rep.demoMode && rep.offers.isNotEmpty()) {
        Text("Демо-режим: оплата не производится, деньги не списываются",
            style = Type.small.copy(color = Palette.gold))
    }

    // Pair reports label themselves by the open flag; single reports name their tier, and a null
    // tier falls back to the free-part label.
    Text(if (pair) {
            if (rep.open) "Полный разбор" else "Бесплатная часть"
        } else rep.tier?.let { "Тариф «${TIER_NAMES[it]}»" } ?: "Бесплатная часть",
        style = Type.small)
    // A blank or missing name gives the plain title instead of the personal one.
    Text(
        if (pair) pairTitle(rep.names)
        else (rep.name?.takeIf { it.isNotBlank() }?.let { "$it, это твоя матрица" } ?: "Твоя матрица"),
        style = Type.h1)

    Highlights(rep.highlights)

    // Выбор тарифа на графике открывает оплату этого тарифа.
    rep.matrixView?.let {
        // The ring chip asks for a tier; if no offer has it the first offer opens, and with no
        // offers at all the sheet stays closed.
        MatrixChart(rep) { tier ->
            paying.value = rep.offers.firstOrNull { it.tier == tier } ?: rep.offers.firstOrNull()
        }
    }

    // Share, card, invite and PDF actions exist only for single reports; pair reports get the PDF
    // only once open.
    if (!pair) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            // The share pill appears only when the report has share data.
            rep.share?.let { share -> GhostPill("Поделиться", onClick = { scope.launch { shareMatrixCard(context, share) } }, bold = true) }
            GhostPill("Карточка матрицы", { scope.launch { saveMatrixCard(context, rep, fileError) } })
            // While the book is pending, the progress text takes the place of the PDF button.
            if (rep.canPrint && rep.bookPending) Text("Собираем PDF файл…",
                style = Type.body.copy(color = Palette.accentHi))
            else if (rep.canPrint) PdfButton("Скачать книгу-разбор о себе в PDF",
                "/report/${rep.id}/pdf", "matrica-sudby.pdf")
        }
        GhostPill("Проверить совместимость с ним или с ней", {
            scope.launch { inviteMatrixPair(context, rep) }
        })
        ErrorText(fileError.value)
    } else if (rep.open) {
        if (rep.bookPending) Text("Собираем PDF файл…", style = Type.body.copy(color = Palette.accentHi))
        else PdfButton("Скачать книгу-разбор о вас двоих в PDF",
            "/matrix/pair/${rep.id}/pdf", "sovmestimost.pdf")
        ErrorText(fileError.value)
    }

    // Any href that contains "/pdf" goes through openMatrixPdf, which reports problems in
    // fileError; all others go through normal navigation.
    val openLink: (String) -> Unit = { href ->
        // Ссылки на PDF скачиваются, остальные открываются как обычные ссылки.
        if ("/pdf" in href) scope.launch { openMatrixPdf(context, href, fileError) }
        else nav.openHref(context, href)
    }
    // Sections render in the order the report lists them, each one collapsible on its own.
    rep.allSections.forEach { sec -> SectionPanel(sec, openLink) }

    // Locked sections and tariffs are hidden while the book is pending; a chosen tier falls back
    // to the best offer, then to the first offer.
    if (rep.locked.isNotEmpty() && !rep.bookPending) LockedPanel(rep) { tier ->
        paying.value = rep.offers.firstOrNull { it.tier == tier }
            ?: rep.offers.firstOrNull { it.best } ?: rep.offers.firstOrNull()
    }

    // A picked tariff goes straight into the shared state that opens PaySheet.
    if (rep.offers.isNotEmpty() && !rep.bookPending) Tariffs(me, rep.offers) { paying.value = it }

    // The disclaimer is skipped when blank.
    if (rep.disclaimer.isNotBlank()) Text(rep.disclaimer, style = Type.small)
}

// Пока книга-разбор собирается, отчёт запрашивается заново; неудачный запрос оставляет прежний.
private suspend fun loadReport(r: MatrixReport, api: Api, pair: Boolean, id: String, onLoaded: (MatrixReport) -> Unit) {
    // Returning early avoids a pointless pause when the caller's report is no longer pending.
    if (!r.bookPending) return
    // The pause comes before the request, so the first poll happens five seconds after the pending
    // report arrives.
    delay(5000)
    // These paths and the 402 status set must match the loader in MatrixReportScreen, so both
    // fetches read the same resource.
    val path = if (pair) "/api/matrix/pair/$id" else "/api/report/$id"
    // onLoaded runs only when a report arrives; an error becomes null and the caller is not
    // notified.
    runCatching { api.decode(MatrixReport.serializer(), api.get(path, setOf(402))) }.getOrNull()?.let(onLoaded)
}
