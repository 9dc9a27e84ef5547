package com.garvovia.app.ui.tools

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvovia.app.data.HdBook
import com.garvovia.app.data.Me
import com.garvovia.app.ui.components.CtaButton
import com.garvovia.app.ui.components.priceText
import com.garvovia.app.ui.theme.Type

internal class AstroBookPartContent(
    private val title: String,
    private val what: String,
    private val me: Me,
    private val price: Int?,
    private val demoMode: Boolean,
    private val bookDelegate: MutableState<HdBook>,
    private val payingDelegate: MutableState<Boolean>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        panel: ColumnScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        var `$dirty` = `$changed`
        // If these two bits of the flags are exactly 0x10 and the composer is skipping, the
        // earlier output is kept and nothing below runs.
        if ((`$dirty` and 0x11) == 0x10 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -2115009101,
                    `$dirty`,
                    -1,
                    "com.garvovia.app.ui.tools.AstroBookPart.<anonymous> (AstrologyScreen.kt:328)",
                )
            }
            Text(
                text = title,
                style = Type.h2,
                modifier = Modifier,
            )
            Spacer(modifier = Modifier.height(6.dp))
            // Example: titles "1. Intro", "2. Love", "3. Work" give "love, work". The first title
            // is always dropped. A title without ". " stays whole, only lowercased.
            Text(
                text = "Откроется ${what}: ${bookDelegate.value.titles.drop(1).joinToString(", ") { it.substringAfter(". ").lowercase() }} — ${bookDelegate.value.total} глав, и книга в PDF.",
                style = Type.body,
                modifier = Modifier,
            )
            Spacer(modifier = Modifier.height(12.dp))
            // A null price is shown as priceText(0). The click only sets the paying state to true.
            CtaButton(
                text = "Открыть — ${me.priceText(price ?: 0)}${if (demoMode) " (демо)" else ""}",
                onClick = {
                    payingDelegate.value = true
                },
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
