/*
 * Renders a payment currency heading and two chips, reading and writing the shared PayCurrency.usd
 * flag so the chips always show opposite selection states.
 */
package com.garvovia.app.ui.plus

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvovia.app.ui.components.ChoiceChip
import com.garvovia.app.ui.components.PayCurrency
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.theme.Type

internal object `ComposableSingletons$PlusScreenKt` {
    // Кэш lambda-выражений для этого файла.
    internal val `lambda-1`: @Composable ColumnScope.() -> Unit = { Text("Валюта оплаты", style = Type.h3)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // RUB shows as selected whenever usd is false, and tapping it sets the flag false;
                // the USD chip below mirrors this, so exactly one chip appears selected.
                ChoiceChip(text = "₽ RUB", selected = !PayCurrency.usd, onClick = { PayCurrency.usd = false })
                ChoiceChip(text = "$ USD", selected = PayCurrency.usd, onClick = { PayCurrency.usd = true })
            } }
}
