package com.garvovia.app.ui.tools

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.garvovia.app.data.Api
import com.garvovia.app.data.AstroReport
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
 * Результат натальной карты: шапка, позиции, книга, кнопка PDF, оплата.
 */
internal class AstroReportLambda(
    private val report: AstroReport?,
    private val remote: Remote<AstroReport>,
    private val api: Api,
    private val id: String,
    private val onBack: () -> Unit,
    private val fileError: MutableState<String?>,
    private val me: Me?,
    private val paying: MutableState<Boolean>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(
        p1: ColumnScope,
    ) {
        // Until the report arrives, only the loading or error state of remote is drawn, and
        // rendering stops here.
        val r = report ?: return Show(remote) { }
        // The report counts as unpaid while any section is locked. The demo notice appears only in
        // that case.
        val unpaid = r.locked.isNotEmpty()
        if (unpaid && r.demoMode) {
            Text("Демо-режим: оплата не производится, деньги не списываются", style = Type.small.copy(color = Palette.gold))
        }
        Text("Натальная карта", style = Type.small)
        Text(
            text = r.name?.takeIf { it.isNotBlank() } ?: "Твоя карта",
            style = Type.h1,
        )
        // An absent ascendant is dropped, leaving two parts, e.g. "Солнце — X · Луна — Y".
        val sign =
            listOfNotNull(
                "Солнце — ${r.summary.sun}",
                "Луна — ${r.summary.moon}",
                r.summary.asc?.let { "Асцендент — $it" },
            ).joinToString(" · ")
        Text(sign, style = Type.accent)

        Panel(gap = 8.dp) {
            AstroReportPanel(r)
        }

        PositionsTable(r.positions, r.angles, r.timeKnown)

        Text(
            buildString {
                // A manual offset has no zone name, so only the UTC offset is shown.
                if (r.birth.tzSource == "manual") {
                    append("Смещение указано вручную: UTC${r.birth.offset}")
                } else {
                    append("Часовой пояс ${r.birth.tz}, в момент рождения UTC${r.birth.offset}")
                }
                append(".")
                // Without a house system nothing is added. Any value other than "placidus" gets
                // the Porphyry text.
                when (r.houseSystem) {
                    null -> {}
                    "placidus" -> append(" Дома — Плацидус.")
                    else -> append(" Дома — Порфирий: за полярным кругом Плацидус не определён.")
                }
                append(" Тропический зодиак, положения планет — по эфемеридам NASA JPL DE440, узел истинный, Лилит — средний апогей.")
            },
            style = Type.small,
        )
        r.birth.note?.let { Text(it, style = Type.small.copy(color = Palette.gold)) }

        r.sections.transits?.let {
            ToolSection("Транзиты сегодня") {
                AstroTransitsContent(it)
            }
        }

        // Книга хранится в состоянии и догружается, пока она не готова.
        val book = remember(r) { mutableStateOf(r.book) }
        val bookPending = book.value.pending
        // The loader is rebuilt only when book, api or id changes, so the effect always writes
        // into the current book state.
        val loadBook = remember(book, api, id) { AstroReportBookLoader(book, api, id) }
        // Перезапуск при смене карты или статуса книги.
        LaunchedEffect(r.id, bookPending) { loadBook() }

        if (!unpaid) {
            val bk = book.value
            // While the book is pending, the PDF button and its error text stay hidden.
            if (bk.pending) {
                Text("Собираем PDF файл…", style = Type.h3.copy(color = Palette.accentHi))
            } else {
                PdfButton(
                    label = "Скачать книгу-разбор о себе в PDF",
                    path = "/astrology/${r.id}/pdf",
                    fileName = "natalnaya-karta.pdf",
                )
                ErrorText(fileError.value)
            }
        }
        // Chapters render for both paid and unpaid reports, and unpaid decides what is shown.
        BookChapters(book.value, unpaid)
        // Payment is offered only once the book has finished loading.
        if (unpaid && !book.value.pending) {
            Panel {
                AstroReportPayment(me, r, book, paying)
            }
        }

        OutlineButton("Новая карта", onBack)
    }
}
