package com.garvovia.app.ui.tools

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.garvovia.app.data.Api
import com.garvovia.app.data.MatrixReport
import com.garvovia.app.data.Me
import com.garvovia.app.data.Offer
import com.garvovia.app.ui.components.ErrorText
import com.garvovia.app.ui.components.GhostPill
import com.garvovia.app.ui.components.PdfButton
import com.garvovia.app.ui.components.Remote
import com.garvovia.app.ui.components.Show
import com.garvovia.app.ui.main.openHref
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    // With no report yet, only the remote's state is shown, and the rest of the screen is skipped.
    if (report == null) { Show(remote) {}; return }

    // Отчёт загружается заново при смене исходного отчёта или флага bookPending.
    var state by remember(report) { mutableStateOf(report) }
    // Because state.bookPending is a key, a load that flips the flag starts another load. A load
    // that leaves the flag unchanged does not.
    LaunchedEffect(report, state.bookPending) {
        loadReport(state, api, pair, id) { state = it }
    }
    val rep = state

    // The demo notice appears only when there is something to pay for.
    if (rep.demoMode && rep.offers.isNotEmpty()) {
        Text("Демо-режим: оплата не производится, деньги не списываются",
            style = Type.small.copy(color = Palette.gold))
    }

    Text(if (pair) {
            if (rep.open) "Полный разбор" else "Бесплатная часть"
        } else rep.tier?.let { "Тариф «${TIER_NAMES[it]}»" } ?: "Бесплатная часть",
        style = Type.small)
    Text(
        if (pair) pairTitle(rep.names)
        else (rep.name?.takeIf { it.isNotBlank() }?.let { "$it, это твоя матрица" } ?: "Твоя матрица"),
        style = Type.h1)

    Highlights(rep.highlights)

    // Выбор тарифа на графике открывает оплату этого тарифа.
    rep.matrixView?.let {
        // A tier with no matching offer opens the first offer instead. There is nothing to pay for
        // when offers is empty.
        MatrixChart(rep) { tier ->
            paying.value = rep.offers.firstOrNull { it.tier == tier } ?: rep.offers.firstOrNull()
        }
    }

    if (!pair) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            GhostPill("Карточка матрицы") { scope.launch { openMatrixCard(context, rep, fileError) } }
            // While the book is being built, the progress text takes the place of the download
            // button. Without canPrint, neither is shown.
            if (rep.canPrint && rep.bookPending) Text("Собираем PDF файл…",
                style = Type.body.copy(color = Palette.accentHi))
            else if (rep.canPrint) PdfButton("Скачать книгу-разбор о себе в PDF",
                "/report/${rep.id}/pdf", "matrica-sudby.pdf")
        }
        GhostPill("Проверить совместимость с ним или с ней") {
            scope.launch { checkCompatibility(context, rep) }
        }
        ErrorText(fileError.value)
    } else if (rep.open) {
        if (rep.bookPending) Text("Собираем PDF файл…", style = Type.body.copy(color = Palette.accentHi))
        else PdfButton("Скачать книгу-разбор о вас двоих в PDF",
            "/matrix/pair/${rep.id}/pdf", "sovmestimost.pdf")
        ErrorText(fileError.value)
    }

    val openLink: (String) -> Unit = { href ->
        // Ссылки на PDF скачиваются, остальные открываются как обычные ссылки.
        if ("/pdf" in href) scope.launch { openPdfLink(context, href, fileError) }
        else nav.openHref(context, href)
    }
    rep.allSections.forEach { sec -> SectionPanel(sec, openLink) }

    // Offer choice falls back from the matching tier, to the offer marked best, to the first one.
    // It stays null when there are no offers.
    if (rep.locked.isNotEmpty() && !rep.bookPending) LockedPanel(rep) { tier ->
        paying.value = rep.offers.firstOrNull { it.tier == tier }
            ?: rep.offers.firstOrNull { it.best } ?: rep.offers.firstOrNull()
    }

    // Offers are hidden while the PDF is being built.
    if (rep.offers.isNotEmpty() && !rep.bookPending) Tariffs(me, rep.offers) { paying.value = it }

    if (rep.disclaimer.isNotBlank()) Text(rep.disclaimer, style = Type.small)
}
