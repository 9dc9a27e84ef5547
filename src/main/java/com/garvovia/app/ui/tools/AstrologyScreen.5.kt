package com.garvovia.app.ui.tools

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.garvovia.app.data.AstroPairReport
import com.garvovia.app.data.Me
import com.garvovia.app.data.TopupVerify
import com.garvovia.app.garvovia
import com.garvovia.app.ui.components.Panel
import com.garvovia.app.ui.components.ScreenColumn
import com.garvovia.app.ui.components.Show
import com.garvovia.app.ui.components.rememberRemote
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type

private fun solarFormDay(state: MutableIntState): Int = state.intValue

private fun solarFormFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setSolarFormFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun solarFormCityQuery(state: MutableState<String>): String = state.value

@Composable
private fun AstroPairScreen(me: Me, id: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val api = ctx.garvovia.api
    // Bumped after an unlock so the report is loaded again.
    var version by remember { mutableIntStateOf(0) }
    // Keyed on both id and version, so the report is fetched again when either changes, including
    // the bump from onUnlocked below.
    val remote = rememberRemote(id, version) {
        api.decode(AstroPairReport.serializer(), api.get("/api/astrology/pair/$id"))
    }
    val r = remote.value
    ScreenColumn(onBack = onBack) {
        // Until the report is present, only the remote's own state is drawn and the rest of the
        // column is skipped.
        if (r == null) {
            Show(remote) { Spacer(Modifier.height(1.dp)) }
            return@ScreenColumn
        }
        Text("Совместимость карт", style = Type.small)
        Text(r.names.joinToString(" и "), style = Type.h1)
        r.people.forEach { p ->
            Text(p.name, style = Type.h2)
            Text(
                listOfNotNull("Солнце — ${p.summary.sun}", "Луна — ${p.summary.moon}", p.summary.asc?.let { "Асцендент — $it" }).joinToString(" · "),
                style = Type.accent,
            )
            Panel(padding = 8.dp) { AstroPairPersonPanel(p) }
            // Without a birth time the chart has no houses or ascendant, so the reader is warned.
            if (!p.timeKnown) Text("Время рождения неизвестно: без домов и асцендента, Луна приблизительная.", style = Type.small.copy(color = Palette.gold))
        }
        // The section is left out entirely when there are no aspects between the charts.
        if (r.aspects.isNotEmpty()) {
            ToolSection("Самые точные аспекты между картами") { AstroPairAspects(r) }
        }
        AstroBookPart(me = me, reportId = r.id, book = r.book, locked = r.locked, price = r.price, demoMode = r.demoMode,
            pdfLabel = "Скачать книгу-разбор о вас двоих в PDF", pdfPath = "/astrology/pair/${r.id}/pdf", pdfName = "sovmestimost-kart.pdf",
            fullLabel = "Полный разбор совместимости", productTitle = "вся книга совместимости",
            verifyPath = "/api/astrology/pair/${r.id}/order",
            verifyAction = { api.decode(TopupVerify.serializer(), api.post("/api/astrology/pair/$id/order")) },
            onUnlocked = { version++ }, onBack = onBack)
    }
}
