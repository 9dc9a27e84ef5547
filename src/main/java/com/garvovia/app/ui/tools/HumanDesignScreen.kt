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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.garvovia.app.data.HdPlanet
import com.garvovia.app.data.HdReport
import com.garvovia.app.data.Me
import com.garvovia.app.garvovia
import com.garvovia.app.ui.components.ItemsList
import com.garvovia.app.ui.components.PaySheet
import com.garvovia.app.ui.components.Purchase
import com.garvovia.app.ui.components.ScreenColumn
import com.garvovia.app.ui.components.SvgChart
import com.garvovia.app.ui.components.SvgStyles
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.components.rememberRemote
import com.garvovia.app.ui.main.openHref
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type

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
        ChartForm(me, "Рассчитать карту", needsBirthData = true,
            timeHint = "Не знаю времени рождения — часть карты может быть неточной",
            cityHint = "Город нужен, чтобы узнать часовой пояс и летнее время в день рождения.",
            action = { api.post("/api/human-design", it) },
            onResult = { chartId = it })
        // Items stored under the "human-design" key are listed below the form, and each one opens
        // through openHref.
        ItemsList("human-design", onOpen = { nav.openHref(ctx, it) })
    }
}

@Composable
private fun HdReportScreen(me: Me, id: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val api = ctx.garvovia.api
    val scope = rememberCoroutineScope()
    var shareHref by remember { mutableStateOf<String?>(null) }
    // refreshKey is only a key for rememberRemote, so incrementing it makes the report be fetched
    // again.
    var refreshKey by remember { mutableIntStateOf(0) }
    // The fetch is keyed on both id and refreshKey. report.value stays null until it loads, and
    // until then the column draws nothing but its back control.
    val report = rememberRemote(id, refreshKey) { api.decode(HdReport.serializer(), api.get("/api/human-design/$id")) }
    var unlock by remember { mutableStateOf(false) }
    val r = report.value
    ScreenColumn(onBack = onBack) {
        if (r != null) {
            AuraChart(r)
            Key(Color(0xFFE5484D), "Дизайн")
            Key(Color(0xFFF3F6FD), "Личность")
            Key(null, "Дизайн · Личность")
            // Tapping only sets unlock; the sheet itself is composed below, outside the column.
            Text("Полный разбор", modifier = Modifier.clickable { unlock = true }, style = Type.label)
        }
    }
    // The sheet appears only while unlock is set and a report is loaded. A missing price is passed
    // as 0.
    if (unlock && r != null) PaySheet(
        Purchase(
            "Полный разбор",
            r.price ?: 0,
            "Открыть",
            "${r.book.total} глав персонального разбора",
            demoMode = r.demoMode,
            scope = "human-design",
            kind = "full",
            payload = {
                api.post(
                    "/api/human-design/${r.id}/order",
                    it,
                )
            },
        ),
        onDismiss = { unlock = false },
        onPaid = { unlock = false; refreshKey++ },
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
