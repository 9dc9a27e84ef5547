/*
 * Renders the practices home screen as one vertical column: a mood selector, then recommendation
 * sections built from today's data, then a kind-filtered catalogue from the library. The mood and
 * kind MutableStates belong to the caller and are written here on chip taps, so recomposition
 * shows the new selection. Every practice card navigates to the practice route by its id.
 */
package com.garvovia.app.ui.practices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.garvovia.app.data.PracticeLibrary
import com.garvovia.app.data.PracticeToday
import com.garvovia.app.ui.components.Remote
import com.garvovia.app.ui.main.Routes
import com.garvovia.app.ui.theme.Type

@Composable
fun PracticesHomeContent(
    lib: PracticeLibrary,
    today: Remote<PracticeToday>,
    mood: MutableState<String?>,
    kind: MutableState<String>,
    nav: NavController,
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // State selector — chips
        Text("Как ты сейчас?", style = Type.h3)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            lib.moods.forEach { (key, m) ->
                val sel = mood.value == key
                // Tapping the selected mood again clears the selection
                Toggle(label = m.title, selected = sel) {
                    mood.value = if (mood.value == key) null else key
                }
            }
        }

        // When today.value is null, all three recommendation sections below are skipped and only
        // the selector and catalogue show.
        val t = today.value
        t?.mood?.let { recommendation ->
            Text("Когда " + recommendation.title.lowercase(), style = Type.h2)
            Text(recommendation.text, style = Type.small)
            recommendation.practices.forEach { p ->
                PracticeCard(p) { nav.navigate(Routes.practice(p.id)) }
            }
        }

        t?.day?.let { d ->
            Text("Практика дня", style = Type.h2)
            val done = t?.done
            if (done != null) {
                // With total 5 and streak 3 this reads "Выполнено практик: 5, дней подряд: 3.";
                // with streak 0 the streak part is dropped; with total 0 the hint shows whatever
                // the streak is.
                val msg = if (done.total > 0) "Выполнено практик: ${done.total}" +
                        (if (done.streak > 0) ", дней подряд: ${done.streak}" else "") + "."
                else "Отмечай выполненные практики — здесь появится счёт дней подряд."
                Text(msg, style = Type.small)
            }
            PracticeCard(d) { nav.navigate(Routes.practice(d.id)) }
        }

        // The section is hidden both when hd is null and when its practice list is empty.
        t?.hd?.takeIf { it.practices.isNotEmpty() }?.let { rec ->
            Text("Для твоего типа — ${HD_TYPES[rec.type] ?: ""}", style = Type.h2)
            Text("По последней карте Дизайна Человека в твоём профиле.", style = Type.small)
            rec.practices.forEach { p ->
                PracticeCard(p) { nav.navigate(Routes.practice(p.id)) }
            }
        }

        Text("Все практики", style = Type.h2)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            (listOf("all" to "Все") + lib.kinds.toList()).forEach { (k, title) ->
                Toggle(label = title, selected = kind.value == k) { kind.value = k }
            }
        }
        // Practices with a non-null hdTypes never appear in the catalogue, whatever kind is
        // selected.
        lib.practices
            .filter { (kind.value == "all" || it.kind == kind.value) && it.hdTypes == null }
            .forEach { p ->
                PracticeCard(p) { nav.navigate(Routes.practice(p.id)) }
            }
    }
}
