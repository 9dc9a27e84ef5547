/*
 * Lays out a human design summary as labelled fact rows by calling Facts inside the caller's
 * column, through an invoke operator that only works on a ColumnScope receiver. The set passed
 * second names the strategy and cross rows.
 */
package com.garvovia.app.ui.tools

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.garvovia.app.data.HdSummary

class HdSummaryFacts(
    private val summary: HdSummary
) {

    @Composable
    operator fun ColumnScope.invoke() {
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
}
