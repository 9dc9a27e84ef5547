/*
 * Renders the gift form from caller-owned state: the text fields write truncated input back, and
 * the button only raises payingState for the caller to observe.
 */
package com.garvovia.app.ui.gift

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garvovia.app.ui.components.CtaButton
import com.garvovia.app.ui.components.Field
import com.garvovia.app.ui.components.money
import com.garvovia.app.ui.components.moneyPlusYear

/**
 * Панель формы подарка: поля to/wish + кнопка-CTA создания заказа.
 *  - Поля ограничены по длине (40 к имени, 100 на пожелание).
 *  - Кнопка показывает цену выбранного варианта.
 *  - Нажатие при выбранном варианте ставит paying=true.
 */
@Composable
internal fun ColumnScope.GiftPanel(
    current: GiftOption?,
    toState: MutableState<String>,
    wishState: MutableState<String>,
    payingState: MutableState<Boolean>,
) {
    Field("Кому (имя)", toState.value, {
        // Longer input is cut to its first 40 characters, not rejected.
        toState.value = it.take(40)
    })
    Field("Пожелание", wishState.value, {
        wishState.value = it.take(100)
    })
    Spacer(Modifier.height(8.dp))
    CtaButton(current?.let {
        // Only the plus-year option uses moneyPlusYear; any other selection formats with money,
        // and no selection gives a plain label.
        val priceText = if (it.id == "plus-year") moneyPlusYear(it.price)
            else money(it.price)
        "Подарить за $priceText"
    } ?: "Подарить", {
        // Taps are ignored without a selection, and nothing here resets payingState to false.
        if (current != null) payingState.value = true
    })
}
