/*
 * Shows the Human Design tool: either the form that calculates a chart or the report for one
 * chart, with a paid unlock for the full reading. HumanDesignScreen keeps the current chart id in
 * state. A "c" query parameter can fill it in at the start, and a successful form submission can
 * also set it; either switches the screen to HdReportScreen. The report screen fetches the report
 * by id, draws it with AuraChart and legend keys, and opens a PaySheet. A completed payment
 * increments a refresh key, and that makes the report load again. AuraChart places the bodygraph
 * and two Planets columns over an aura image, or beside the chart when there is no aura.
 */
package com.garvovia.app.ui.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.garvovia.app.data.HdPlanet
import com.garvovia.app.data.Api
import com.garvovia.app.data.HdBook
import com.garvovia.app.data.HdReport
import com.garvovia.app.data.HdSummary
import com.garvovia.app.data.Me
import com.garvovia.app.garvovia
import com.garvovia.app.ui.components.ItemsList
import com.garvovia.app.ui.components.BookChapters
import com.garvovia.app.ui.components.CtaButton
import com.garvovia.app.ui.components.ErrorText
import com.garvovia.app.ui.components.PaySheet
import com.garvovia.app.ui.components.OutlineButton
import com.garvovia.app.ui.components.Panel
import com.garvovia.app.ui.components.Purchase
import com.garvovia.app.ui.components.PdfButton
import com.garvovia.app.ui.components.Remote
import com.garvovia.app.ui.components.ScreenColumn
import com.garvovia.app.ui.components.Show
import com.garvovia.app.ui.components.SvgChart
import com.garvovia.app.ui.components.SvgStyles
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.components.priceText
import com.garvovia.app.ui.components.rememberRemote
import com.garvovia.app.ui.main.openHref
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import kotlinx.coroutines.delay

/**
 * Only the two node ids get short labels here; every other planet falls back to its own title
 * wherever SHORT is read.
 */
private val SHORT = mapOf(
    "northNode" to "Сев. узел", "southNode" to "Юж. узел",
)

// fixing.{design|personality} → (glyph, word)
private val FIX = mapOf(
    "exalted" to ("▲" to "экзальтация"),
    "detriment" to ("▼" to "ослабление"),
    "juxtaposed" to ("▲▼" to "юкстапозиция"),
)

// An open chart id shows its report; otherwise the form to calculate one.
@Composable
fun HumanDesignScreen(me: Me, query: String, nav: NavController) {
    val ctx = LocalContext.current
    val api = ctx.garvovia.api
    val prefill = queryUri(query)
    val prefilledId = prefill.getQueryParameter("c")
    // remember seeds chartId from the query only on first composition, so a later change to the
    // query does not reset it.
    var chartId by remember { mutableStateOf<String?>(prefilledId) }

    // Copying the state into a local val lets the null check smart-cast it for the call below.
    val id = chartId
    if (id != null) {
        // arriving pre-filled → Back exits; otherwise Back returns to the form
        val back: () -> Unit = { if (prefill.getQueryParameter("c") != null) nav.popBackStack() else { chartId = null } }
        HdReportScreen(me, id, back)
        // Returning here keeps the form and the list from being composed alongside the report.
        return
    }

    ScreenColumn("Дизайн Человека", onBack = { nav.popBackStack() }) {
        Text(
            "Бодиграф по системе Ра Уру Ху: тип и стратегия, внутренний авторитет, профиль, каналы и инкарнационный крест. Нужны дата, время и место рождения; без времени часть карты может быть неточной.",
            style = Type.body,
        )
        ChartForm(me, "Рассчитать карту", allowNoTime = true,
            noTimeLabel = "Не знаю времени рождения — часть карты может быть неточной",
            cityHint = "Город нужен, чтобы узнать часовой пояс и летнее время в день рождения.",
            submit = { createHumanDesignReport(api, it) },
            onReport = { chartId = it })
        // Items stored under the "human-design" key are listed below the form, and each one opens
        // through openHref.
        ItemsList("human-design", onOpen = { nav.openHref(ctx, it) })
    }
}

@Composable
private fun HdReportScreen(me: Me, id: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val api = ctx.garvovia.api
    // refreshKey is only a key for rememberRemote, so incrementing it makes the report be fetched
    // again.
    var refreshKey by remember { mutableIntStateOf(0) }
    // The fetch is keyed on both id and refreshKey. report.value stays null until it loads, and
    // until then the column draws nothing but its back control.
    val report = rememberRemote(id, refreshKey) { api.decode(HdReport.serializer(), api.get("/api/human-design/$id")) }
    val unlock = remember { mutableStateOf(false) }
    val fileError = remember { mutableStateOf<String?>(null) }
    val r = report.value
    ScreenColumn(onBack = onBack) {
        HdReportColumn(r, report, api, id, onBack, fileError, me, unlock)
    }
    // The sheet appears only while unlock is set and a report is loaded. A missing price is passed
    // as 0.
    if (unlock.value && r != null) PaySheet(
        Purchase(
            "Полный разбор",
            r.price ?: 0,
            "Открыть",
            "${r.book.total} глав персонального разбора",
            demoMode = r.demoMode,
            module = "human-design",
            product = "full",
            order = {
                api.post(
                    "/api/human-design/${r.id}/order",
                    it,
                )
            },
        ),
        onDismiss = { unlock.value = false },
        onPaid = { unlock.value = false; refreshKey++ },
    )
}

/**
 * Column body of the Human Design report screen: summary and chart panels,
 * the time-zone note, the PDF download, the book chapters and, while sections
 * are still locked, the paywall.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColumnScope.HdReportColumn(
    r: HdReport?,
    report: Remote<HdReport>,
    api: Api,
    reportId: String,
    onBack: () -> Unit,
    fileError: MutableState<String?>,
    me: Me?,
    paying: MutableState<Boolean>,
) {
    // Before the report has loaded, Show renders only the remote state of report with
    // empty content, and the return skips the rest of the column.
    if (r == null) {
        report.Show { }
        return
    }
    val summary = r.summary
    // Demo-mode banner, shown only while sections are still locked.
    if (r.locked.isNotEmpty() && r.demoMode) {
        Text(
            "Демо-режим: оплата не производится, деньги не списываются",
            style = Type.small.copy(color = Palette.gold),
        )
    }
    // Chart name, falling back to the type title when it is missing or blank.
    Text("Дизайн Человека", style = Type.small)
    Text(r.name?.takeIf { it.isNotBlank() } ?: summary.type.title, style = Type.h1)
    Panel { HdSummaryContent(summary) }
    Panel(Modifier, 10.dp) {
        HdReportContent(r)
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Legend entries shown inside a FlowRow
        Key(Color(0xFFE5484D), "Дизайн — бессознательное")
        Key(Color(0xFFF3F6FD), "Личность — сознательное")
        Key(null, "Оба")
    }
    FixLegend()
    // Time-zone line: manual offset or the resolved zone with its offset at birth.
    Text(
        if (r.birth.tzSource == "manual")
            "Смещение указано вручную: UTC${r.birth.offset}. Положения планет — по эфемеридам NASA JPL DE440, лунные узлы истинные."
        else
            "Часовой пояс ${r.birth.tz}, в момент рождения UTC${r.birth.offset}. Положения планет — по эфемеридам NASA JPL DE440, лунные узлы истинные.",
        style = Type.small,
    )
    // Optional note about the birth time from the report.
    r.birth.note?.let { Text(it, style = Type.small.copy(color = Palette.gold)) }

    // Book state is reset whenever the report changes; the effect refreshes
    // it again when the report id or the pending flag changes.
    var book by remember(r) { mutableStateOf(r.book) }
    // Keyed on book.pending so the refresh restarts each time the flag flips; a result
    // written through the callback that changes pending restarts it again. It fetches by
    // reportId, not r.id.
    LaunchedEffect(r.id, book.pending) {
        refreshHdBook(api, reportId, book) { book = it }
    }
    // The download is offered only when no section is locked, and it is replaced by the
    // progress line while the book is still being built.
    if (r.locked.isEmpty()) {
        if (book.pending) {
            Text("Собираем PDF файл…", style = Type.h3.copy(color = Palette.accentHi))
        } else {
            PdfButton(
                "Скачать книгу-разбор о себе в PDF",
                "/human-design/${r.id}/pdf",
                "dizajn-cheloveka.pdf",
            )
            ErrorText(fileError.value)
        }
    }

    // Chapters are told whether any sections remain locked.
    BookChapters(book, r.locked.isNotEmpty())

    // Paywall while sections are locked and the book is not being built.
    if (r.locked.isNotEmpty() && !book.pending) Panel {
        HdPaywallContent(me, r, book, paying)
    }

    OutlineButton("Новая карта", onBack)
}

// Keeps reloading the report every 4 seconds while its book is being built, handing each new book on.
private suspend fun refreshHdBook(api: Api, id: String, book: HdBook, onBook: (HdBook) -> Unit) {
    var current = book
    while (current.pending) {
        delay(4_000)
        // A failed reload is dropped and polling goes on.
        runCatching { api.decode(HdReport.serializer(), api.get("/api/human-design/$id")).book }
            .getOrNull()?.let { current = it; onBook(it) }
    }
}

// Paywall of the full reading: what opens and the button that starts the payment.
@Composable
private fun HdPaywallContent(me: Me?, r: HdReport, book: HdBook, paying: MutableState<Boolean>) {
    Text("Полный разбор", style = Type.h2)
    Spacer(Modifier.height(6.dp))
    Text(
        "Откроется весь разбор: ${book.titles.drop(1).joinToString(", ") { it.substringAfter(". ").lowercase() }} — ${book.total} глав, и книга в PDF.",
        style = Type.body,
    )
    Spacer(Modifier.height(12.dp))
    CtaButton(
        "Открыть — ${priceText(me, r.price ?: 0)}${if (r.demoMode) " (демо)" else ""}",
        onClick = { paying.value = true },
    )
}

/*
 * Shows a full-width aura chart for a report and opens a full-screen dialog with a zoomable,
 * pannable copy when it is clicked. The open flag lives in the card's composition. The zoom state
 * lives inside the dialog content, so it is dropped whenever the dialog closes.
 */
@Composable
private fun HdReportContent(report: HdReport) {
    // Holding the flag in remembered MutableState means the click triggers recomposition,
    // which shows the dialog, and the value survives later recompositions.
    val isDialogOpen = remember { mutableStateOf(false) }
    AuraChart(
        r = report,
        modifier = Modifier.fillMaxWidth()
            .clickable{ isDialogOpen.value = true }
    )

    if (isDialogOpen.value) {
        // Turning off the platform default width lets the dark backdrop and chart span the
        // whole screen instead of a narrow dialog box.
        Dialog(
            onDismissRequest =  {isDialogOpen.value = false },
            properties = DialogProperties(
                usePlatformDefaultWidth = false
            )
        ){
            // These are remembered inside the dialog, so they leave composition when it closes
            // and every reopening starts at scale 1 and zero offset.
            val scale = remember { mutableStateOf(1f) }
            val offset = remember { mutableStateOf(Offset.Zero) }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xF205122A))
                    .pointerInput(Unit) {
                        // Each gesture multiplies the scale by the zoom factor and clamps it
                        // to 1..5. For example, scale 4 with zoom 1.5 gives 6, which is stored
                        // as 5.
                        detectTransformGestures { _, pan, zoom, _ ->
                            scale.value = (scale.value * zoom).coerceIn(1f, 5f)
                            // At scale 1 the offset snaps back to zero so the unzoomed chart
                            // stays centred. Pans only accumulate while zoomed in.
                            offset.value = if (scale.value == 1f) {
                                Offset.Zero
                            } else {
                                offset.value + pan
                            }
                        }
                    }
                    // A tap closes the dialog only while the chart is not zoomed in
                    .clickable {
                        if (scale.value == 1f) {
                            isDialogOpen.value = false
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                // graphicsLayer scales and shifts the chart only when drawing, so its layout
                // size stays full width while the visible image grows about its centre and
                // moves by the accumulated offset.
                AuraChart(
                    r = report,
                    modifier = Modifier
                        .fillMaxWidth()
                        .graphicsLayer(
                            scaleX = scale.value,
                            scaleY = scale.value,
                            translationX = offset.value.x,
                            translationY = offset.value.y
                        )
                )
            }
        }
    }
}

/*
 * Lays out a human design summary as labelled fact rows. The set passed second names the strategy
 * and cross rows.
 */
@Composable
private fun HdSummaryContent(summary: HdSummary) {
    // The cross row puts the first two gates and all remaining gates on either side of a bar,
    // each group joined by slashes, so gates 1, 2, 3 and 4 give "title (1/2 | 3/4)".
    Facts(
        listOf(
            "Тип" to summary.type.title,
            "Профиль" to "${summary.profile.id} — ${summary.profile.title}",
            "Внутренний авторитет" to summary.authority.title,
            "Определённость" to summary.definition.title,
            "Стратегия" to summary.strategy,
            "Подпись" to summary.signature,
            "Тема не-Я" to summary.notSelf,
            "Инкарнационный крест" to
                "${summary.cross.title} (${summary.cross.gates.take(2).joinToString("/")} | " +
                "${summary.cross.gates.drop(2).joinToString("/")})"
        ),
        setOf("Стратегия", "Инкарнационный крест")
    )
}

// Planet column for one side; lean is the compact overlay on the aura.
@Composable
private fun Planets(
    planets: List<HdPlanet>, side: String, label: String, modifier: Modifier,
    lean: Boolean = false,
) {
    // In lean mode the spacing is tighter, and the personality column aligns to its end so it hugs
    // the right corner of the aura.
    Column(
        modifier, verticalArrangement = Arrangement.spacedBy(if (lean) 1.dp else 3.dp),
        horizontalAlignment = if (lean && side != "design") Alignment.End else Alignment.Start,
    ) {
        Text(
            label, style = Type.label.copy(color = if (side == "design") Color(0xFFE5484D) else Palette.ink),
            maxLines = 1, softWrap = false,
        )
        for (p in planets) {
            // Each planet shows the value for this side only; the other side's value goes to the
            // mirrored column.
            val d = if (side == "design") p.design else p.personality
            val fixing = p.fixing?.let { if (side == "design") it.design else it.personality }
            // The mark is a glyph plus a space when this side's fixing is a key in FIX, and empty
            // otherwise. For example, fixing "detriment" turns value d into "▼ " + d.
            val mark = fixing?.let { FIX[it]?.first }?.plus(" ") ?: ""
            // In lean mode the name and value share one row in 10 sp text, white or light red so
            // they read over the aura image.
            if (lean) Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                Text(
                    SHORT[p.id] ?: p.title, style = Type.small.copy(color = Color(0xCCFFFFFF), fontSize = 10.sp, lineHeight = 13.sp),
                    maxLines = 1,
                )
                Text(
                    mark + d, style = Type.small.copy(color = if (side == "design") Color(0xFFFF8A8A) else Color.White, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, lineHeight = 13.sp),
                    maxLines = 1,
                )
            } else {
                // In the roomier layout the name sits above its value instead of beside it.
                Text(SHORT[p.id] ?: p.title, style = Type.small.copy(fontSize = Type.tab.fontSize))
                Text(mark + d, style = Type.label.copy(color = Palette.ink))
            }
        }
    }
}

// Legend row: a colour bar (or the design/personality split bar) and its label.
@Composable
private fun Key(color: Color?, label: String) = Row(
    verticalAlignment = Alignment.CenterVertically,
) {
    // A null colour draws the combined key: two 9 dp halves in the design red and the personality
    // white, 18 dp in total, the same width as a single bar.
    if (color != null)
        Box(Modifier.size(18.dp, 4.dp).clip(RoundedCornerShape(2.dp)).background(color))
    else Row {
        Box(Modifier.size(9.dp, 4.dp).background(Color(0xFFE5484D)))
        Box(Modifier.size(9.dp, 4.dp).background(Color(0xFFF3F6FD)))
    }
    Spacer(Modifier.width(6.dp))
    Text(label, style = Type.small)
}

// Aura image with the bodygraph and planets laid over it; without an aura, planets sit beside the chart.
@Composable
internal fun AuraChart(r: HdReport, modifier: Modifier = Modifier) {
    // The aura path comes from the chart type in the summary; when it is null, the layout falls
    // back to the row below.
    val aura = r.summary.type.aura
    if (aura == null) {
        // no aura → planets beside the chart
        Row(modifier, verticalAlignment = Alignment.CenterVertically) {
            Planets(r.planets, "design", "Дизайн", Modifier.width(74.dp))
            // weight(1f) gives the bodygraph all the width left between the two fixed 74 dp planet
            // columns.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { SvgChart(r.bodygraph, SvgStyles.BODYGRAPH) }
            Planets(r.planets, "personality", "Личность", Modifier.width(74.dp))
        }
    } else {
        // api is needed only to turn the aura path into an image URL.
        val ctx = LocalContext.current
        val api = ctx.garvovia.api
        // BoxWithConstraints gives maxWidth/maxHeight to place the chart and planets against the aura.
        BoxWithConstraints(
            // 9:11 frame
            modifier.aspectRatio(9f / 11f).clip(RoundedCornerShape(16.dp)),
        ) {
            // Crop fills the whole 9:11 frame so that the fractional offsets below land on the
            // same parts of the image.
            AsyncImage(api.url(aura), null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
            // bodygraph placed at fixed fractions of the aura frame
            Box(
                Modifier
                    .padding(start = 0.300f * maxWidth, top = 0.2091f * maxHeight)
                    .width(0.400f * maxWidth).height(0.5464f * maxHeight),
                contentAlignment = Alignment.TopStart,
            ) { SvgChart(r.bodygraph, SvgStyles.BODYGRAPH) }
            // Planets in the upper corners of the aura (lean).
            Planets(r.planets, "design", "Дизайн", Modifier.padding(start = 8.dp, top = 8.dp).width(maxWidth * 0.290f).align(Alignment.TopStart), lean = true)
            // Each lean column takes 0.29 of the frame width. In a 360 dp wide frame (440 dp tall)
            // that is about 104 dp. The bodygraph box in that frame spans 108–252 dp across,
            // starts 92 dp down and is about 240 dp tall.
            Planets(r.planets, "personality", "Личность", Modifier.padding(top = 8.dp, end = 8.dp).width(maxWidth * 0.290f).align(Alignment.TopEnd), lean = true)
        }
    }
}
