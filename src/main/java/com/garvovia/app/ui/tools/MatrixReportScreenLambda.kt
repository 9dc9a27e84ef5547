/*
 * Renders a single or pair matrix report as a Compose column. A null report only shows its remote
 * load state. Otherwise a local copy is refetched while its PDF book is pending, and label, title,
 * chart, sections, PDF downloads, locked panel and tariffs are all drawn from that copy. Offer
 * choices go into the caller's paying state, and PDF open failures go into fileError.
 */
package com.garvovia.app.ui.tools

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavController
import com.garvovia.app.data.Api
import com.garvovia.app.data.MatrixReport
import com.garvovia.app.data.Me
import com.garvovia.app.data.Offer
import com.garvovia.app.ui.components.Actions
import com.garvovia.app.ui.components.ErrorText
import com.garvovia.app.ui.components.PdfButton
import com.garvovia.app.ui.components.Remote
import com.garvovia.app.ui.components.Show
import com.garvovia.app.ui.components.TermsSpoiler
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.components.openPdf
import com.garvovia.app.ui.main.openHref
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.MatrixReportContent(
    r: MatrixReport?,
    report: Remote<MatrixReport>,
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
    // With no report yet, Show renders report's loading or error state with empty content, and
    // nothing else is drawn.
    if (r == null) {
        Show(report) { }
        return
    }

    // Keyed on r, so a new report from the caller replaces any copy fetched by the effect below.
    var live by remember(r) { mutableStateOf(r) }

    // Reloads the report while its PDF book is still being assembled.
    LaunchedEffect(r, live.bookPending) {
        // Runs when r or the pending flag changes, then every 5 seconds while the book stays
        // pending. pair selects matrixPair over matrixReport, using the same id.
        while (live.bookPending) {
            live = if (pair) api.matrixPair(id) else api.matrixReport(id)
            delay(5000)
        }
    }

    val shown = live

    if (shown.demoMode && shown.offers.isNotEmpty()) {
        Text(
            "Демо-режим: оплата не производится, деньги не списываются",
            style = Type.small.copy(color = Palette.gold),
        )
    }

    val label = if (pair) {
        if (shown.open) "Полный разбор" else "Бесплатная часть"
    } else {
        // A null tier means only the free part is available.
        shown.tier?.let { "Тариф «${TIER_NAMES[it]}»" } ?: "Бесплатная часть"
    }
    Text(label, style = Type.small)

    val title = if (pair) {
        pairTitle(shown.names)
    } else {
        // A null or blank name falls back to the generic title.
        shown.name?.takeIf { it.isNotBlank() }?.let { "$it, это твоя матрица" } ?: "Твоя матрица"
    }
    Text(title, style = Type.h1)

    Highlights(shown.highlights)

    if (shown.matrixView != null) {
        // Remembered per shown copy so the lambda reads its current offers. An unmatched tier
        // takes the first offer, or null if there are none.
        val onTier: (String) -> Unit = remember(shown) {
            { tier: String ->
                paying.value = shown.offers.firstOrNull { it.tier == tier } ?: shown.offers.firstOrNull()
            }
        }
        MatrixChart(shown, onTier)
    }

    if (shown.glossary.isNotEmpty()) {
        // calculationId is preferred; pairId keys the spoiler when it is null.
        TermsSpoiler("matrix-terms-${shown.calculationId ?: shown.pairId}", shown.glossary)
    }

    Actions {
        ReportActions(shown, pair, scope, context, nav, fileError)
    }
    ErrorText(fileError.value)

    val onLink: (String) -> Unit = remember(scope, context, nav) {
        { href: String ->
            if (href.contains("/pdf")) {
                scope.launch {
                    // Cleared first so a stale message disappears. On success exceptionOrNull
                    // gives null, leaving it empty.
                    fileError.value = null
                    fileError.value = runCatching { openPdf(context, href) }.exceptionOrNull()?.message
                }
            } else {
                nav.openHref(context, href)
            }
        }
    }

    for (section in shown.allSections) {
        SectionPanel(section, onLink)
    }

    if (!pair && shown.canPrint && !shown.bookPending) {
        PdfButton("Скачать книгу-разбор о себе в PDF", "/report/${shown.id}/pdf", "matrica-sudby.pdf")
    }

    if (pair && shown.open && !shown.bookPending) {
        PdfButton("Скачать книгу-разбор о вас двоих в PDF", "/matrix/pair/${shown.id}/pdf", "sovmestimost.pdf")
    }

    // && binds tighter than ||, so this shows exactly when one of the two download buttons above
    // is held back by bookPending.
    if (!pair && shown.canPrint && shown.bookPending || pair && shown.open && shown.bookPending) {
        Text("Собираем PDF файл…", style = Type.body.copy(color = Palette.accentHi))
    }

    // Locked content, the unlock panel and the tariffs are all hidden while the book is still
    // being assembled.
    if (shown.locked.isNotEmpty() && !shown.bookPending) {
        // Unknown tier falls back to the best offer, then to the first one.
        val onUnlock: (String?) -> Unit = remember(shown) {
            { tier: String? ->
                paying.value = shown.offers.firstOrNull { it.tier == tier }
                    ?: shown.offers.firstOrNull { it.best }
                    ?: shown.offers.firstOrNull()
            }
        }
        LockedPanel(shown, onUnlock)
    }

    if (shown.offers.isNotEmpty() && !shown.bookPending) {
        // Remembered without keys, since it only writes the picked offer into paying.
        val onPick: (Offer) -> Unit = remember { { it: Offer -> paying.value = it } }
        Tariffs(me, shown.offers, onPick)
    }

    if (shown.disclaimer.isNotBlank()) {
        Text(shown.disclaimer, style = Type.small)
    }
}
