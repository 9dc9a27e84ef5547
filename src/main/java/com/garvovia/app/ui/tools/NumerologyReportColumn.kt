/*
 * Renders an opened numerology report and keeps its chapter book up to date while the server is
 * still assembling it. NumerologyReportColumn shows the remote's state until a report arrives.
 * After that it draws the header and the pair or person body, then seeds a local book state from
 * the report. It also starts loadNumerologyBook, which re-requests the report every five seconds
 * and replaces the book until it is no longer pending. Once the book is ready, unlocked reports
 * get a PDF download and locked ones get PaywallContent, whose button only sets the shared paying
 * flag.
 */
package com.garvovia.app.ui.tools

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.garvovia.app.data.Api
import com.garvovia.app.data.HdBook
import com.garvovia.app.data.Me
import com.garvovia.app.data.NumerologyReport
import com.garvovia.app.ui.components.BookChapters
import com.garvovia.app.ui.components.CtaButton
import com.garvovia.app.ui.components.ErrorText
import com.garvovia.app.ui.components.OutlineButton
import com.garvovia.app.ui.components.Panel
import com.garvovia.app.ui.components.PdfButton
import com.garvovia.app.ui.components.Remote
import com.garvovia.app.ui.components.Show
import com.garvovia.app.ui.components.priceText
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** The opened-report body of the numerology report screen. While the report is not
 loaded yet, only the remote's state is shown. */
@Composable
internal fun ColumnScope.NumerologyReportColumn(
    report: NumerologyReport?,
    remote: Remote<NumerologyReport>,
    api: Api,
    id: String,
    onBack: () -> Unit,
    fileError: MutableState<String?>,
    me: Me,
    paying: MutableState<Boolean>,
) {
        val r = report
        if (r == null) {
            // The empty content lambda means only the remote's loading or error display is drawn,
            // and the early return skips the rest.
            remote.Show {}
            return
        }
        // The demo notice appears only on locked reports.
        if (r.isLocked && r.demoMode) {
            Text("Демо-режим: оплата не производится, деньги не списываются", style = Type.small.copy(color = Palette.gold))
        }
        Text("Нумерология", style = Type.small)
        // Any kind other than "pair" uses the single-person layout; if a pair report lists only
        // one name, the second slot is left blank.
        if (r.kind == "pair") {
            Text("${r.names.getOrNull(0) ?: ""} и ${r.names.getOrNull(1) ?: ""}", style = Type.h1)
            PairReport(r)
        } else {
            // A null or blank name falls back to the generic title.
            Text(r.name?.takeIf { it.isNotBlank() } ?: "Твой расчёт", style = Type.h1)
            PersonReport(r)
        }
        // The report's book; reloaded whenever the report id or its pending flag changes.
        val bookState = remember(r) { mutableStateOf(r.book) }
        // When pending turns false, the effect restarts, its loop condition fails at once, and
        // polling stops. Requests use the id argument, not r.id.
        LaunchedEffect(r.id, bookState.value.pending) { loadNumerologyBook(bookState, api, id) }
        if (!r.isLocked) {
            if (bookState.value.pending) {
                Text("Собираем PDF файл…", style = Type.h3.copy(color = Palette.accentHi))
            } else {
                PdfButton(
                    label = if (r.kind == "pair") "Скачать книгу-разбор о вас двоих в PDF"
                    else "Скачать книгу-разбор о себе в PDF",
                    path = "/numerology/${r.id}/pdf",
                    fileName = "numerologiya.pdf",
                )
                ErrorText(fileError.value)
            }
        }
        // The paywall is only shown once the book is no longer pending.
        BookChapters(bookState.value, r.isLocked)
        // Unlocked reports skip this panel and get the PDF button above instead.
        if (r.isLocked && !bookState.value.pending) {
            Panel {
                PaywallContent(me, r, bookState, paying)
            }
        }
        OutlineButton("Новый расчёт", onBack)
    }

// Замок отчёта: что откроется после оплаты и кнопка «Полный разбор» (открывает оплату).
@Composable
private fun PaywallContent(me: Me, r: NumerologyReport, book: MutableState<HdBook>, paying: MutableState<Boolean>) {
    Text("Полный разбор", style = Type.h2)
    Spacer(Modifier.height(6.dp))
    // The whole joined list of titles is lowercased, and the chapter count is read from the live
    // book state, so it changes as polling refreshes it.
    Text("Откроется: ${r.lockedTitles.joinToString(", ").lowercase()} — ${book.value.total} глав, и книга в PDF.", style = Type.body)
    Spacer(Modifier.height(12.dp))
    // A missing price is passed to priceText as 0. The click only sets paying, so whoever observes
    // that state has to open the payment.
    CtaButton("Полный разбор — ${priceText(me, r.price ?: 0)}${if (r.demoMode) " (демо)" else ""}", { paying.value = true })
}

// Пока книга собирается, отчёт раз в 5 секунд запрашивается заново, из него берётся книга.
private suspend fun loadNumerologyBook(book: MutableState<HdBook>, api: Api, id: String) {
    // The wait comes before each request, so the first refresh happens five seconds after the
    // effect starts.
    while (book.value.pending) {
        delay(5000)
        // If the request or decoding fails, the previous book is kept and pending stays true, so
        // polling continues.
        book.value = runCatching { api.decode(NumerologyReport.serializer(), api.get("/api/numerology/$id")).book }.getOrNull() ?: book.value
    }
}
