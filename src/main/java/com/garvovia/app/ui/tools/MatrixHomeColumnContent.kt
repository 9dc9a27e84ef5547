/*
 * Renders the birth-date form for the destiny matrix and submits it. Body draws the date field,
 * gender choice and button from MutableState holders owned by the caller, so the same state drives
 * both recomposition and onCalculate. onCalculate first checks the inputs locally and sets
 * busyState. It then posts birthDate and gender to /api/calculate in scope, decodes a MatrixReport
 * and hands its id to onReport. Any failure is written to errorState instead.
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

@Composable
internal fun ColumnScope.MatrixHomeColumnContent(
    scope: CoroutineScope,
    api: Api,
    onReport: (String, Boolean) -> Unit,
    dateState: MutableState<String>,
    errorState: MutableState<String?>,
    genderState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
        val date = dateState.value; val error = errorState.value
        // Keep only digits, at most 8 (DDMMYYYY); the mask adds the dots
        Field("Дата рождения", date, {
            // Editing clears any earlier error, and only digits are kept; for example, typing
            // 12.05.1990 stores 12051990.
            dateState.value = it.filter(Char::isDigit).take(8); errorState.value = null
        }, hint = "ДД.ММ.ГГГГ", error = error, keyboard = KeyboardType.Number, mask = "##.##.####")
        GenderChoice(genderState.value, { genderState.value = it })
        CtaButton(
            "Рассчитать матрицу", { onCalculate(scope, api, onReport, dateState, errorState, genderState, busyState) },
            busy = busyState.value
        )
}

    private fun onCalculate(
        scope: CoroutineScope,
        api: Api,
        onReport: (String, Boolean) -> Unit,
        dateState: MutableState<String>,
        errorState: MutableState<String?>,
        genderState: MutableState<String>,
        busyState: MutableState<Boolean>,
    ) {
        // Only a full eight-digit date passes, so a partial entry such as 1205 stops here without
        // sending a request.
        if (dateState.value.length != 8) {
            errorState.value = "Введи дату рождения в формате ДД.ММ.ГГГГ"; return
        }
        if (genderState.value.isEmpty()) {
            errorState.value = "Укажи пол"; return
        }
        // This is set before launching so the button shows loading while the request is in flight.
        busyState.value = true
        scope.launch {
            try {
                val body = buildJsonObject {
                    put("birthDate", dotted(dateState.value)); put("gender", genderState.value)
                }
                val response = api.post("/api/calculate", body)
                val report = api.decode(MatrixReport.serializer(), response)
                onReport(report.id, false)
            } catch (e: ApiError) {
                errorState.value = e.message
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that it is not reported to the user as an error.
                throw e
            } catch (e: Exception) {
                errorState.value = unexpected(e)
            } finally {
                // This runs on success, on error and on cancellation, so the button never stays
                // stuck in the loading state.
                busyState.value = false
            }
        }
    }
