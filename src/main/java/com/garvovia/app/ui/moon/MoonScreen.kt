/*
 * The lunar calendar (route moon?date=). Loads the day from /api/moon/today for the device's zone,
 * for the chosen date when there is one. Shows the week strip to switch days, the moon card, the
 * themes of the day, what to avoid, the signed-in user's personal reading and the day's details
 * (lunar day, nakshatra, sign, ruler) behind «Подробнее».
 */
package com.garvovia.app.ui.moon

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import com.garvovia.app.data.Me
import com.garvovia.app.data.MoonToday
import com.garvovia.app.garvovia
import com.garvovia.app.ui.components.BigWords
import com.garvovia.app.ui.components.Caps
import com.garvovia.app.ui.components.Chips
import com.garvovia.app.ui.components.ChoiceChip
import com.garvovia.app.ui.components.GhostPill
import com.garvovia.app.ui.components.Panel
import com.garvovia.app.ui.components.ScreenColumn
import com.garvovia.app.ui.components.Show
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.components.dayTitle
import com.garvovia.app.ui.components.rememberRemote
import com.garvovia.app.ui.theme.Type
import java.time.LocalDate
import java.util.TimeZone

/** Иконки тем лунного календаря по id темы; неизвестная тема — без иконки. */
internal val THEME_ICON = mapOf(
    "hair" to "scissors", "money" to "coin", "love" to "heart", "health" to "leaf",
    "travel" to "plane", "beauty" to "beauty", "home" to "home", "wedding" to "rings",
    "work" to "crown", "people" to "people", "talk" to "chat",
)

/** Лунный календарь: выбранный день (по умолчанию сегодня). */
@Composable
fun MoonScreen(me: Me, date: String, nav: NavController) {
    val api = LocalContext.current.garvovia.api
    val tz = TimeZone.getDefault().id
    var day by rememberSaveable { mutableStateOf(date) }
    val r = rememberRemote(day) {
        api.decode(MoonToday.serializer(),
            api.get("/api/moon/today?tz=$tz" + if (day.isNotEmpty()) "&date=$day" else ""))
    }
    ScreenColumn(title = "Лунный календарь", onBack = { nav.popBackStack() }) {
        r.Show { today ->
            val d = today.day ?: return@Show
            // Неделя вокруг дня: выбор дня меняет запрос.
            Chips {
                for (w in today.week) {
                    val wd = LocalDate.parse(w.date)
                    ChoiceChip("${wd.dayOfMonth}", selected = w.date == d.date, onClick = { day = w.date })
                }
            }
            ArtCard(art = "moon", eyebrow = dayTitle(LocalDate.parse(d.date)), title = d.phaseTitle, day = d) {
                Caps("${d.lunarDay}-й лунный день · ${d.lunarName}")
                BigWords(d.text)
                if (d.phaseText.isNotEmpty()) Text(d.phaseText, style = Type.small)
                if (d.events.isNotEmpty()) Chips { EventChips(d.events) }
            }
            // Темы дня: выбранная тема показывает, что о ней говорит день.
            if (today.themes.isNotEmpty()) {
                var theme by remember { mutableStateOf(today.themes.first().id) }
                Panel {
                    Caps("Темы дня")
                    Chips { ThemeChoices(today.themes, theme) { theme = it } }
                    d.themes[theme]?.let { Text(it, style = Type.body) }
                }
            }
            val yes = today.themes.filter { today.personal?.themes?.get(it.id) == true }
            val no = d.avoid + today.personal?.avoid.orEmpty()
            if (yes.isNotEmpty() || no.isNotEmpty()) Panel {
                if (yes.isNotEmpty()) { Caps("Удачно"); Chips { ThemeChips(yes) } }
                if (no.isNotEmpty()) { Caps("Лучше избегать"); Chips { StopChips(no) } }
            }
            today.personal?.let { p ->
                Panel {
                    Caps(p.sphere.title)
                    if (p.focus.isNotEmpty()) Text(p.focus, style = Type.h3)
                    for (t in p.text) Text(t, style = Type.body)
                }
            }
            if (d.affirmation.isNotEmpty()) Text("Аффирмация дня: «${d.affirmation.trimEnd('.')}»", style = Type.small)
            if (me.isOn("astrology")) GhostPill("Гороскоп на день", { nav.navigate("horoscope/${d.date}") }, Modifier, true)
            var open by rememberSaveable { mutableStateOf(false) }
            GhostPill(if (open) "Скрыть подробности" else "Подробнее", { open = !open })
            AnimatedVisibility(open) { LunarDetails(d) }
        }
    }
}

/** Раздел подробностей: заголовок и части дня — время, название, текст. */
@Composable
internal fun Part(title: String, parts: List<Triple<String, String, String>>) {
    if (parts.isEmpty()) return
    Column {
        Caps(title)
        for ((range, head, text) in parts) {
            if (range.isNotEmpty()) Text(range, style = Type.caption)
            Text(head, style = Type.h3)
            if (text.isNotEmpty()) Text(text, style = Type.small)
        }
    }
}

/** Время части дня по началам всех частей: «с 10:15», «до 08:40», «10:15 – 22:30» или пусто. */
internal fun span(froms: List<String?>, i: Int): String {
    val from = froms[i]
    val to = froms.getOrNull(i + 1)
    return when {
        from != null && to != null -> "$from – $to"
        from != null -> "с $from"
        to != null -> "до $to"
        else -> ""
    }
}
