package com.garvovia.app.ui.tools

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.garvovia.app.data.AstroSolarReport
import com.garvovia.app.data.Me
import com.garvovia.app.garvovia
import com.garvovia.app.ui.components.Panel
import com.garvovia.app.ui.components.Show
import com.garvovia.app.ui.components.ScreenColumn
import com.garvovia.app.ui.components.rememberRemote
import com.garvovia.app.ui.theme.Type

/** Solar-year screen. Bumping the version after payment re-fetches the report. */
@Composable
private fun AstroSolarScreen(me: Me?, id: String, onBack: () -> Unit) {
    val api = LocalContext.current.garvovia.api
    val version = remember { mutableIntStateOf(0) }

    // Keyed on id and the version counter, so a new id or a bumped version starts a fresh request.
    val remote = rememberRemote(id, version.intValue) {
        api.decode(AstroSolarReport.serializer(), api.get("/api/astrology/solar/$id"))
    }
    val r = remote.value

    ScreenColumn(onBack = onBack) {
        // Until a report arrives, Show renders the remote state and the rest of the column is
        // skipped.
        if (r == null) { Show(remote) { }; return@ScreenColumn }

        Text("Соляр — карта года", style = Type.small)
        Text(
            if (r.name.isNullOrBlank()) "Год с дня рождения ${r.year}"
            else "${r.name}: год с дня рождения ${r.year}",
            style = Type.h1,
        )
        // A null ascendant leaves the dash with nothing after it; the sun and moon are always
        // printed.
        Text(
            "Асцендент года — ${r.summary.asc ?: ""} · Солнце — ${r.summary.sun} · Луна — ${r.summary.moon}",
            style = Type.accent,
        )
        Panel(padding = 8.dp) { Text(r.narrative, style = Type.small) }

        PositionsTable(r.positions, r.angles, true)
        // The time-zone suffix appears only when tz is non-null.
        Text(
            "Солнце возвращается в свой градус ${r.at.date} в ${r.at.time} по местному времени" +
                (r.at.tz?.let { " ($it)" } ?: "") + ". " +
                "Соляр описывает год от этого дня рождения до следующего.",
            style = Type.small,
        )

        ToolSection("Главное в карте года") {
            r.tools(r.id, r.book, r.locked, r.price, r.demoMode).forEach { ToolCard(it) }
        }
        // reloadOrder is rebuilt only when api or id changes; onPaid is created once, since the
        // version state object it bumps stays the same across recompositions.
        AstroBookPart(
            me = me,
            reportId = r.id,
            book = r.book,
            locked = r.locked,
            price = r.price,
            demoMode = r.demoMode,
            pdfTitle = "Скачать книгу-разбор о себе в PDF",
            pdfPath = "/astrology/solar/${r.id}/pdf",
            pdfFile = "solyar.pdf",
            payTitle = "Полный разбор года",
            productNoun = "весь разбор года",
            orderEndpoint = "/api/astrology/solar/${r.id}/order",
            reloadOrder = remember(api, id) { suspend { astroSolarOrder(api, id) } },
            onPaid = remember { { version.intValue = version.intValue + 1 } },
            onBack = onBack,
        )
    }
}
