package com.garvovia.app.ui.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garvovia.app.data.Api
import com.garvovia.app.data.HdReport
import com.garvovia.app.data.Me
import com.garvovia.app.ui.components.BookChapters
import com.garvovia.app.ui.components.ErrorText
import com.garvovia.app.ui.components.OutlineButton
import com.garvovia.app.ui.components.Panel
import com.garvovia.app.ui.components.PdfButton
import com.garvovia.app.ui.components.Remote
import com.garvovia.app.ui.components.Show
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type

/**
 * Column body of the Human Design report screen: summary and chart panels,
 * the time-zone note, the PDF download, the book chapters and, while sections
 * are still locked, the paywall.
 */
internal class HdReportColumn(
    private val r: HdReport?,
    private val report: Remote<HdReport>,
    private val api: Api,
    private val reportId: String,
    private val onBack: () -> Unit,
    private val fileError: MutableState<String?>,
    private val me: Me?,
    private val paying: MutableState<Boolean>,
) {
@Composable
operator fun invoke(screenColumn: ColumnScope) {
    screenColumn.apply {
            // Before the report has loaded, Show renders only the remote state of report with
            // empty content, and return@apply skips the rest of the column.
            if (r == null) {
                Show(report) { }
                return@apply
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
            FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { }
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
                // A book handed back by the paywall replaces the local state. If it is pending,
                // the paywall hides on the next composition and the effect above restarts.
                HdPaywallContent(me, r, book, paying) { book = it }
            }

            OutlineButton("Новая карта", onBack)
    }
}

}
