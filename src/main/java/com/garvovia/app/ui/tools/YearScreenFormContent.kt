/*
 * Collects a birth date and starts the year calculation. The caller owns every MutableState, and
 * calculateYear receives date, result, error and busy, so the field and button reflect whatever it
 * writes on the next recomposition.
 */
package com.garvovia.app.ui.tools

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import com.garvovia.app.data.Api
import com.garvovia.app.data.YearResult
import com.garvovia.app.ui.components.CtaButton
import com.garvovia.app.ui.components.Field
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.YearScreenFormContent(
    scope: CoroutineScope,
    api: Api,
    date: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    result: MutableState<YearResult?>,
) {
    // Typing always clears any earlier error, so a stale message never stays beside fresh input.
    Field(
        label = "Дата рождения",
        value = date.value,
        // Only the digits DDMMYYYY are stored; the mask adds the dots.
        onChange = { value -> date.value = value.filter { it.isDigit() }.take(8); error.value = null },
        placeholder = "ДД.ММ.ГГГГ",
        error = error.value,
        keyboard = KeyboardType.Number,
        mask = "##.##.####",
    )
    // busy is set before the coroutine launches, so the button shows loading at once.
    CtaButton(
        text = "Рассчитать мой год",
        busy = busy.value,
        onClick = {
            if (date.value.length != 8) {
                // Any length but eight digits, e.g. seven for 1205199, shows this prompt and sends
                // no request.
                error.value = "Введи дату рождения в формате ДД.ММ.ГГГГ"
                return@CtaButton
            }
            busy.value = true
            scope.launch { calculateYear(api, date, result, error, busy) }
        },
    )
}
