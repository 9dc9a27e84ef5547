/*
 * Holds composable column bodies for the gift screen: one empty, and one currency picker whose two
 * chips both read and write the shared PayCurrency.usd flag, so exactly one chip always shows as
 * selected.
 */
package com.garvovia.app.ui.gift

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garvovia.app.ui.components.ChoiceChip
import com.garvovia.app.ui.components.PayCurrency
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.theme.Type

object ComposableSingletonsGiftScreenKt {
    // Empty content of the screen column.
    internal val lambda_1: @Composable ColumnScope.() -> Unit = {
    }

    // Payment currency picker panel.
    internal val lambda_2: @Composable ColumnScope.() -> Unit = {
        Text("Валюта оплаты", style = Type.h3)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The RUB chip is selected whenever usd is false, and tapping it clears the flag.
            ChoiceChip(
                "₽ RUB",
                !PayCurrency.usd,
                { PayCurrency.usd = false }
            )
            // This chip mirrors the RUB chip: it is selected when usd is true, and tapping it sets
            // the flag.
            ChoiceChip(
                "$ USD",
                PayCurrency.usd,
                { PayCurrency.usd = true }
            )
        }
    }
}
