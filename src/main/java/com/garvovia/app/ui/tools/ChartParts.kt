/*
 * Provides Compose pieces for screens where the user enters birth data and receives a calculated
 * report. ChartForm keeps a BirthState seeded from the user's saved birth data and validates it
 * when the button is pressed. It then runs the suspend submit with the form's JSON in a coroutine
 * and hands the returned report string to onReport; an ApiError is shown back in the fields
 * instead. ToolSection, Facts and ListItem lay out report content, and FixLegend explains the
 * symbols.
 */
package com.garvovia.app.ui.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.Me
import com.garvovia.app.ui.components.BirthFields
import com.garvovia.app.ui.components.BirthState
import com.garvovia.app.ui.components.CtaButton
import com.garvovia.app.ui.components.Panel
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Общие части экранов, где ввод рождения + отчёт по расчёту. */

@Composable
fun ToolSection(title: String, content: @Composable () -> Unit) {
    Panel {
        Text(title, style = Type.h2)
        Spacer(Modifier.height(10.dp))
        content()
    }
}

/** Ключ-значение двумя колонками.
 *  Перечисленные в [solo] ключи занимают строку целиком. */
@Composable
fun Facts(rows: List<Pair<String, String>>, solo: Set<String> = emptySet()) {
    // Пары по две в строку; ключи из solo занимают всю ширину.
    val rowsGrouped = buildList {
        // Holds a non-solo row still waiting for a partner, so pairs form in input order.
        var pending: Pair<String, String>? = null
        for (r in rows) {
            if (r.first in solo) {
                // A solo key first flushes any waiting row as a one-item line, keeping the
                // original order: rows a, b, S, c with S solo become [a, b], [S], [c].
                pending?.let { add(listOf(it)); pending = null }
                add(listOf(r))
            } else if (pending == null) pending = r else { add(listOf(pending!!, r)); pending = null }
        }
        // An odd trailing row becomes its own line.
        pending?.let { add(listOf(it)) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        for (group in rowsGrouped) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                for ((k, v) in group) {
                    Column(Modifier.weight(1f)) {
                        Text(k, style = Type.caption)
                        Spacer(Modifier.height(2.dp))
                        Text(v, style = Type.label.copy(color = Palette.ink, fontSize = 15.sp, lineHeight = 20.sp))
                    }
                }
                // A lone non-solo item gets an empty weighted spacer, so it takes half the width
                // and lines up with the paired columns above. Solo rows get no spacer and span the
                // full width.
                if (group.size == 1 && group[0].first !in solo) Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
fun ListItem(title: String, sub: String?, text: String, gold: Boolean = false) {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(title, style = Type.h3.copy(color = if (gold) Palette.gold else Palette.ink))
        // The subtitle is shown only when it is non-null and not blank.
        if (!sub.isNullOrBlank()) Text(sub, style = Type.small.copy(color = Palette.accent))
        Spacer(Modifier.height(4.dp))
        Text(text, style = Type.body)
    }
}

/** Форма ввода даты рождения + кнопка расчёта. [submit] отдаёт готовый отчёт. */
@Composable
fun ChartForm(
    me: Me,
    button: String,
    allowNoTime: Boolean,
    noTimeLabel: String,
    cityHint: String,
    submit: suspend (JsonObject) -> String,
    onReport: (String) -> Unit,
) {
    // remember has no keys, so the state is built once and later changes to me do not refill the
    // fields.
    val birth = remember {
        BirthState().apply {
            fill(me.user?.birth)
            // With no-time input disallowed, timeUnknown is forced off, since its checkbox is
            // hidden and could not be cleared.
            if (!allowNoTime) timeUnknown = false
        }
    }
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    Panel {
        BirthFields(birth, nameHint = null, nameLabel = "Имя",
            showTimeUnknown = allowNoTime, noTimeLabel = noTimeLabel,
            timeHint = "По местным часам, как в свидетельстве о рождении.",
            cityHint = cityHint)
        CtaButton(button, {
            // Nothing is sent unless validation passes.
            if (birth.validate(false)) {
                busy = true
                // The coroutine runs in the composition's scope, so leaving the screen cancels the
                // request.
                scope.launch {
                    try {
                        onReport(submit(birth.toJson()))
                    } catch (e: ApiError) {
                        // A server error is routed into the form for display, and onReport is not
                        // called.
                        birth.showServerError(e)
                    } finally {
                        // busy is reset in finally, so the button is released after success, error
                        // or cancellation.
                        busy = false
                    }
                }
            }
        }, busy = busy)
    }
}

/** Подпись условных обозначений: ▲ экзальтация, ▼ ослабление, ▲▼ юкстапозиция. */
@Composable
fun FixLegend() {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        Text("▲ экзальтация · ▼ ослабление · ▲▼ юкстапозиция",
            style = Type.small)
    }
}
