package com.garvovia.app.ui.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.garvovia.app.data.Me
import com.garvovia.app.garvovia
import com.garvovia.app.ui.components.ItemsList
import com.garvovia.app.ui.components.Panel
import com.garvovia.app.ui.components.ScreenColumn
import com.garvovia.app.ui.main.openHref
import com.garvovia.app.ui.practices.Toggle
import com.garvovia.app.ui.theme.Type
import kotlinx.coroutines.launch

@Composable
private fun MatrixHome(
    me: Me,
    controller: NavController,
    onReport: (String, Boolean) -> Unit,
) {
    val context = LocalContext.current
    val api = context.garvovia.api
    // The scope belongs to this composition, so leaving the screen cancels a pending calculation.
    val scope = rememberCoroutineScope()
    var pairMode by remember { mutableStateOf(false) }

    // Only the digits of the stored birth date are kept.
    var date by remember { mutableStateOf(me.user?.birth?.birthDate?.filter { it.isDigit() }.orEmpty()) }
    // A missing stored gender starts as an empty string, which validation treats as unset.
    var gender by remember { mutableStateOf(me.user?.birth?.gender.orEmpty()) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    ScreenColumn(
        title = "Матрица Судьбы",
        subtitle = "Октаграмма из 22 арканов по дате рождения",
        onBack = { controller.popBackStack() },
    ) {
        Text(
            "Узнай своё предназначение, денежный канал, кармический хвост и прогноз по годам. "
                + "Расчёт по методу Натальи Ладини занимает десять секунд.",
            style = Type.body,
        )

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Toggle(
                label = "Для себя",
                on = !pairMode,
                onToggle = { pairMode = false; error = null },
            )
            Toggle(
                label = "Совместимость",
                on = pairMode,
                onToggle = { pairMode = true; error = null },
            )
        }

        if (!pairMode) {
            Panel {
                AppDateField(
                    value = date,
                    onValueChange = { date = it },
                    label = "Дата рождения (ДД.ММ.ГГГГ)",
                    enabled = !busy,
                )
                GenderToggle(value = gender, onChange = { gender = it })
                error?.let { ErrorText(it) }

                // The date is checked before gender, so only the first failing message shows. A
                // blank gender becomes null so genderError treats it as missing.
                PrimaryButton(
                    "Рассчитать матрицу",
                    onClick = {
                        error = null
                        val v = birthDateError(date)
                            ?: genderError(gender.ifBlank { null })
                        if (v != null) { error = v; return@PrimaryButton }
                        busy = true
                        scope.launch {
                            // The request gets the digits-only date as typed, e.g. "01021990", not
                            // a dotted form.
                            when (val r = api.destinyMatrix(date, gender)) {
                                is CallResult.Ok -> {
                                    // Busy is cleared before branching so the button unlocks on
                                    // the missing-arcana path too.
                                    busy = false
                                    // The report opens only when both arcana sets came back; a
                                    // result missing either one is shown as a retry error instead.
                                    if (r.data.minorArcana != null && r.data.majorArcana != null) {
                                        // The single-person form always reports with false as the
                                        // second argument.
                                        onReport(r.data.id, false)
                                    } else {
                                        error = "Не удалось рассчитать. Текст завис — попробуй ещё раз."
                                    }
                                }
                                is CallResult.Err -> { busy = false; error = friendlyApiError(r.error) }
                            }
                        }
                    },
                    busy = busy,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        } else {
            PairForm(me, onReport)
        }

        ItemsList(
            category = "destiny-matrix",
            onOpenItem = { controller.openHref(context, it) },
        )
    }
}

// Formats the digits DDMMYYYY as DD.MM.YYYY.
private fun dotted(d: String): String =
    d.substring(0, 2) + "." + d.substring(2, 4) + "." + d.substring(4)
