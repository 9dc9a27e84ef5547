/*
 * The daily horoscope (route horoscope/{date}) from /api/moon/horoscope: the day's picture, focus
 * and paragraphs. An empty text means no personal horoscope: the Plus lock is shown instead.
 */
package com.garvovia.app.ui.moon

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import com.garvovia.app.data.HoroscopeFull
import com.garvovia.app.garvovia
import com.garvovia.app.ui.components.BigWords
import com.garvovia.app.ui.components.FadedPicture
import com.garvovia.app.ui.components.PlusLock
import com.garvovia.app.ui.components.ScreenColumn
import com.garvovia.app.ui.components.Show
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.components.dayTitle
import com.garvovia.app.ui.components.rememberRemote
import com.garvovia.app.ui.theme.Type
import java.time.LocalDate

/** Гороскоп на день по натальной карте. */
@Composable
fun HoroscopeScreen(date: String, nav: NavController) {
    val api = LocalContext.current.garvovia.api
    val day = runCatching { LocalDate.parse(date) }.getOrDefault(LocalDate.now())
    val r = rememberRemote(day) {
        api.decode(HoroscopeFull.serializer(), api.get("/api/moon/horoscope?date=$day"))
    }
    ScreenColumn(title = "Гороскоп", subtitle = dayTitle(day), onBack = { nav.popBackStack() }) {
        r.Show { h ->
            if (h.text.isEmpty()) {
                PlusLock("Гороскоп на каждый день по твоей натальной карте — в Plus.", nav)
            } else {
                h.image?.let { FadedPicture(it) }
                h.focus?.takeIf { it.isNotBlank() }?.let { BigWords(it) }
                for (p in h.text) Text(p, style = Type.body)
            }
        }
    }
}
