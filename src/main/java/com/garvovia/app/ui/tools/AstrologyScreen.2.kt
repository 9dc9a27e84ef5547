package com.garvovia.app.ui.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.garvovia.app.data.Me
import com.garvovia.app.data.SkyNow
import com.garvovia.app.garvovia
import com.garvovia.app.ui.components.ChoiceChip
import com.garvovia.app.ui.components.ItemsList
import com.garvovia.app.ui.components.rememberRemote
import com.garvovia.app.ui.components.ScreenColumn
import com.garvovia.app.ui.main.openHref
import com.garvovia.app.ui.theme.Type

@Composable
fun AstrologyScreen(me: Me, query: String, nav: NavController) {
    val ctx = LocalContext.current
    val api = ctx.garvovia.api
    val q = queryUri(query)
    // ?c=|p=|s=<id> сразу открывает соответствующий расчёт.
    val openParam = listOf("c", "p", "s")
        .firstNotNullOfOrNull { k -> q.getQueryParameter(k)?.let { k to it } }
    // Seeded once from the link parameter and not keyed, so a later change of query does not reset
    // it; the forms replace it by writing a new pair.
    val openState = remember { mutableStateOf(openParam) }
    val open = openState.value
    if (open != null) {
        val back: () -> Unit = remember(openParam, nav) {
            // Пришли по ссылке с параметром — назад уходит по стеку навигации;
            // иначе закрываем расчёт и возвращаемся к формам.
            {
                if (openParam != null) nav.popBackStack() else openState.writeOpen(null)
            }
        }
        // Only "p" and "s" have their own screens; "c" goes to the report.
        when (open.first) {
            "p" -> AstroPairScreen(me, open.second, back)
            "s" -> AstroSolarScreen(me, open.second, back)
            else -> AstroReportScreen(me, open.second, back)
        }
        // Nothing below is composed while a calculation is open, so the sky request and the mode
        // state are skipped; the mode is created afresh as natal after closing.
        return
    }

    // Keyed on Unit, so the sky is fetched once per time this part enters composition.
    val sky = rememberRemote(Unit) { api.decode(SkyNow.serializer(), api.get("/api/astrology/sky")) }
    val modeState = remember { mutableStateOf("natal") }
    val back: () -> Unit = remember(nav) { { nav.popBackStack() } }

    ScreenColumn(
        title = "Астрология",
        onBack = back,
    ) {
        Text(
            "Натальная карта: планеты в знаках и домах, асцендент, аспекты и стихии — и транзиты на сегодня. " +
                "Нужны дата, время и место рождения.",
            style = Type.body,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ChoiceChip("Натальная", mode(modeState) == "natal", { modeState.setMode("natal") })
            ChoiceChip("Совместимость", mode(modeState) == "pair", { modeState.setMode("pair") })
            ChoiceChip("Соляр", mode(modeState) == "solar", { modeState.setMode("solar") })
        }

        // Any mode other than pair or solar shows the natal form.
        when (mode(modeState)) {
            "pair" -> PairForm(me) { openState.writeOpen("p" to it) }
            "solar" -> SolarForm(me) { openState.writeOpen("s" to it) }
            else -> ChartForm(
                me,
                submitLabel = "Построить карту",
                showTime = true,
                hint = "Не знаю времени рождения — карта будет без домов и асцендента",
                hint2 = "Город даёт часовой пояс в день рождения и координаты для домов.",
                onSubmit = { input -> chartSubmit(api, input) },
                openResult = { openState.writeOpen("c" to it) },
            )
        }

        sky.value?.let { SkyBlock(it) }
        ItemsList("astrology") { href -> nav.openHref(ctx, href) }
    }
}

/** Открытый расчёт: пара `(код подраздела to id)`; null — формы. */
private fun MutableState<Pair<String, String>?>.writeOpen(v: Pair<String, String>?) {
    value = v
}

/** Текущий режим формы Астрологии. */
private fun mode(state: androidx.compose.runtime.MutableState<String>): String = state.value

private fun androidx.compose.runtime.MutableState<String>.setMode(v: String) {
    value = v
}
