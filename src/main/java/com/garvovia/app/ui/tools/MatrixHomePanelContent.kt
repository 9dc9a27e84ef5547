/*
 * Renders a birth-date form whose state lives in caller-owned MutableState holders and submits it
 * for calculation. The input keeps only digits. submitBirthForm rejects incomplete dates, sets
 * busy and launches a coroutine that posts the date and an optional gender. It decodes a
 * MatrixReport and passes its id to onReport with false. Failures go to the shared error state,
 * and busy is cleared in finally.
 */
package com.garvovia.app.ui.tools

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

import com.garvovia.app.data.Api
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.MatrixReport
import com.garvovia.app.ui.components.CtaButton
import com.garvovia.app.ui.components.Field
import com.garvovia.app.ui.components.GenderChoice
import com.garvovia.app.ui.components.unexpected

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Birth-date panel content — date input, gender choice, calculate CTA. */
@Composable
internal fun ColumnScope.MatrixHomePanelContent(
    scope: CoroutineScope,
    api: Api,
    onReport: (String, Boolean) -> Unit,
    /** Birth date in DD.MM.YYYY digits (≤ 8). */
    date: MutableState<String>,
    error: MutableState<String?>,
    gender: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // Only digits are stored, so pasting "12.05.1990" keeps "12051990". Any edit clears the
    // previous error.
    Field(
        label = "Дата рождения",
        value = date.value,
        onChange = {
            date.value = it.filter(Char::isDigit).take(8)
            error.value = null
        },
        placeholder = "ДД.ММ.ГГГГ",
        error = error.value,
        keyboard = KeyboardType.Number,
        mask = "##.##.####",
    )
    GenderChoice(gender.value) { gender.value = it }
    CtaButton(
        "Рассчитать матрицу",
        { submitBirthForm(scope, date, error, busy, api, onReport, gender) },
        busy = busy.value,
    )
}

private fun submitBirthForm(
    scope: CoroutineScope,
    date: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    api: Api,
    onReport: (String, Boolean) -> Unit,
    gender: MutableState<String>,
) {
    // A partial date, for example six digits, stops here without a request. Only the length is
    // checked, not day or month ranges.
    if (date.value.length != 8) {
        error.value = "Введи дату рождения в формате ДД.ММ.ГГГГ"
        return
    }
    busy.value = true
    scope.launch {
        try {
            val body = buildJsonObject {
                put("birthDate", dotted(date.value))
                // An empty gender means none was chosen, so the key is left out.
                if (gender.value.isNotEmpty()) put("gender", gender.value)
            }
            val report = api.decode(MatrixReport.serializer(), api.post("/api/calculate", body))
            onReport(report.id, false)
        } catch (e: ApiError) {
            error.value = e.message
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = unexpected(e)
        } finally {
            busy.value = false
        }
    }
}
