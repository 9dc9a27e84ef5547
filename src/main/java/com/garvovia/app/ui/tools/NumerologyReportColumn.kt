package com.garvovia.app.ui.tools

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.garvovia.app.data.Api
import com.garvovia.app.data.Me
import com.garvovia.app.data.NumerologyReport
import com.garvovia.app.ui.components.BookChapters
import com.garvovia.app.ui.components.ErrorText
import com.garvovia.app.ui.components.OutlineButton
import com.garvovia.app.ui.components.Panel
import com.garvovia.app.ui.components.PdfButton
import com.garvovia.app.ui.components.Remote
import com.garvovia.app.ui.components.Show
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type

/** The opened-report body of the numerology report screen. While the report is not
 loaded yet, only the remote's state is shown. */
internal class NumerologyReportColumn(
    private val report: NumerologyReport?,
    private val remote: Remote<NumerologyReport>,
    private val api: Api,
    private val id: String,
    private val onBack: () -> Unit,
    private val fileError: MutableState<String?>,
    private val me: Me,
    private val paying: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(): Unit { val r = report
        // Without a loaded report, the remote alone shows loading or failure, and the early return
        // also skips creating the book state and its effect.
        if (r == null) {
            Show(remote) {}
            return
        }
        // The demo notice appears only on locked reports, where the paywall follows.
        if (r.isLocked && r.demoMode) {
            Text("Демо-режим: оплата не производится, деньги не списываются", style = Type.small.copy(color = Palette.gold))
        }
        Text("Нумерология", style = Type.small)
        if (r.kind == "pair") {
            // getOrNull leaves a missing name empty, so a pair report with fewer than two names
            // still renders.
            Text("${r.names.getOrNull(0) ?: ""} и ${r.names.getOrNull(1) ?: ""}", style = Type.h1)
            PairReport(r)
        } else {
            // A null or blank name falls back to the generic title.
            Text(r.name?.takeIf { it.isNotBlank() } ?: "Твой расчёт", style = Type.h1)
            PersonReport(r)
        }
        // The report's book; reloaded whenever the report id or its pending flag changes.
        val bookState = remember(r) { mutableStateOf(r.book) }
        LaunchedEffect(r.id, bookState.value.pending) { loadNumerologyBook(bookState, api, id) }
        if (!r.isLocked) {
            // While the book is pending, neither the download button nor the file error is shown.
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
        if (r.isLocked && !bookState.value.pending) {
            Panel {
                PaywallContent(me, r, bookState, paying)
            }
        }
        OutlineButton("Новый расчёт", onBack)
    }
}
