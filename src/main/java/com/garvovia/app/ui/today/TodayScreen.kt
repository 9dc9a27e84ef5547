/*
 * The «Сегодня» tab: the day's feed. Lunar week strip and moon card on top, then the year card
 * (hidden once the user taps «Скрыть»), the day's tiles (card of the day, practices, horoscope),
 * the tools, the "future" teasers and the newest blog article. Each block loads its own data; the
 * practices of the day are loaded here and handed to the tiles.
 */
package com.garvovia.app.ui.today

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import com.garvovia.app.data.Me
import com.garvovia.app.data.PracticeToday
import com.garvovia.app.garvovia
import com.garvovia.app.ui.components.ScreenColumn
import com.garvovia.app.ui.components.dayTitle
import com.garvovia.app.ui.components.rememberRemote
import com.garvovia.app.ui.main.goTab
import com.garvovia.app.ui.moon.BlogHome
import com.garvovia.app.ui.moon.MoonHome
import java.time.LocalDate

/** Вкладка «Сегодня»: лента дня. */
@Composable
fun TodayScreen(me: Me, nav: NavController) {
    val api = LocalContext.current.garvovia.api
    val date = LocalDate.now().toString()
    // Практики дня: общая и личная; без ответа плитки практик просто не показываются.
    val practices = rememberRemote(date) {
        api.decode(PracticeToday.serializer(), api.get("/api/practices/today?date=$date"))
    }
    val name = me.user?.name?.takeIf { it.isNotBlank() }
    ScreenColumn(title = if (name != null) "Привет, $name" else "Сегодня", subtitle = dayTitle()) {
        MoonHome(nav)
        YearCardV2(nav)
        SectionHead("Расклад дня")
        TodayTilesV2(me, practices.value, nav)
        SectionHead("Разборы", "Все") { nav.goTab("tools") }
        ToolsHomeV2(nav)
        SectionHead("Взгляд в будущее")
        FutureV2(me, nav)
        BlogHome(nav)
    }
}
