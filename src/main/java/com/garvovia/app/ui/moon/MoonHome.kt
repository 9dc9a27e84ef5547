/*
 * Draws four home-screen cards: a lunar week strip with the chosen day's moon card, three
 * future-reading entries, the newest blog article, and a promo for the yearly reading. The moon
 * and blog cards load data the same way. Each seeds a remembered Remote holder from the api's
 * cached JSON. A LaunchedEffect keyed on that holder and its attempt counter then refreshes it
 * from the server. Each card draws nothing until the holder has a value. Every card navigates by
 * route string through the NavController, and the moon taps pass the day's date as a query
 * parameter.
 */
package com.garvovia.app.ui.moon

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.garvovia.app.garvovia
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.Me
import com.garvovia.app.data.MoonToday
import com.garvovia.app.ui.components.BigWords
import com.garvovia.app.ui.components.Art
import com.garvovia.app.ui.components.Caps
import com.garvovia.app.ui.components.FadedPicture
import com.garvovia.app.ui.components.GhostPill
import com.garvovia.app.ui.components.MoonDisc
import com.garvovia.app.ui.components.Remote
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.components.namedIcon
import com.garvovia.app.ui.components.unexpected
import com.garvovia.app.ui.main.Routes
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import java.util.TimeZone
import java.util.concurrent.CancellationException

@Composable
fun MoonHome(nav: NavController) {
    // The device's zone ID goes into the query, so a zone change changes the path, and with it the
    // remembered holder and the request.
    val tz = TimeZone.getDefault().id
    val path = "/api/moon/today?tz=$tz"
    val api = LocalContext.current.garvovia.api
    // Start from the cached response, if any, then refresh it from the server.
    val r = remember(path) {
        // If the cached JSON no longer decodes, runCatching turns the failure into null, so the
        // card starts empty and waits for the network instead of crashing.
        Remote<MoonToday>(api.peek(path)?.let { cached ->
            runCatching { api.json.decodeFromJsonElement(MoonToday.serializer(), cached) }.getOrNull()
        })
    }
    // Because the effect is keyed on r.attempt, bumping the attempt counter reruns the fetch.
    // Keying on r ties the effect to the holder for this path.
    LaunchedEffect(r, r.attempt) {
        // Clears the previous error first, so a retry does not keep showing an old message while
        // it runs.
        r.error = null
        try {
            r.value = api.decode(MoonToday.serializer(), api.get(path))
        } catch (e: ApiError) {
            // An error is recorded only when nothing is on screen; if a cached or earlier value
            // exists, it stays visible and the failure is dropped.
            if (r.value == null) r.error = e.message
        } catch (e: CancellationException) {
            // Rethrown so that cancellation, which happens when the composable leaves or its keys
            // change, is not caught below as an unexpected error.
            throw e
        } catch (e: Exception) {
            if (r.value == null) r.error = unexpected(e)
        }
    }
    // Both early returns leave this card empty: the response must have arrived, and it must name a
    // selected day, or nothing is drawn.
    val today = r.value ?: return
    val selected = today.day ?: return

    val shape = RoundedCornerShape(22.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Color(0xD90D1528))
            .border(1.dp, Color(0x2EBDF5EA), shape)
            .padding(6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each week entry becomes an equal-width column. The highlight rests on plain string
        // equality of dates, so week and day dates must share one format.
        for (d in today.week) {
            val isSelected = d.date == selected.date
            Column(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (isSelected) Color(0x594ED9BD) else Color.Transparent)
                    .clickable { nav.navigate("moon?date=${d.date}") }
                    .padding(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // LocalDate.parse expects ISO yyyy-MM-dd and throws on anything else. The short
                // Russian weekday name then gets a capital first letter, so "пн" becomes "Пн".
                val dow = java.time.LocalDate.parse(d.date).dayOfWeek
                    .getDisplayName(java.time.format.TextStyle.SHORT, java.util.Locale.forLanguageTag("ru"))
                    .replaceFirstChar { it.uppercase() }
                Text(dow, style = Type.caption.copy(fontSize = 12.sp))
                MoonDisc(d.phase, d.angle, diameter = 28.dp)
                Text(
                    d.date.let { java.time.LocalDate.parse(it).dayOfMonth }.toString(),
                    style = Type.bodyInk.copy(
                        color = if (isSelected) Palette.gold else Palette.ink,
                        fontSize = 15.sp,
                    ),
                )
                // A space stands in for the star on ordinary days, so every column keeps the same
                // height and the discs and numbers stay aligned.
                Text(
                    if (d.star) "✦" else " ",
                    style = Type.caption.copy(color = Color(0xFFF5B83D), fontSize = 10.sp),
                )
            }
        }
    }

    // The whole card opens the calendar for the selected date, the same route as the pill inside
    // it.
    Box(Modifier.clickable { nav.navigate("moon?date=${selected.date}") }) {
        ArtCard(
            art = "moon",
            eyebrow = "Лунный календарь",
            title = selected.phaseTitle,
            day = selected,
        ) {
            Caps("${selected.lunarDay}-й лунный день · ${selected.lunarName}")

            // A personal focus, when present, replaces the day's general text.
            val focus = today.personal?.focus ?: selected.text
            BigWords(focus)

            // Themes keep the order of today.themes. A theme qualifies if the day's map has its
            // id, whatever the value, or the personal map marks it true. Only the first four are
            // kept. Example: themes a–e, day has a, personal {c: true, d: false} gives "a, c".
            val good = today.themes.filter { t ->
                selected.themes.containsKey(t.id) || today.personal?.themes?.get(t.id) == true
            }.take(4)
            if (good.isNotEmpty()) {
                Text(
                    "Удачно: " + good.joinToString(", ") { it.title.lowercase() },
                    style = Type.small.copy(color = Color(0xFFD4E9E5)),
                )
            }
            if (selected.affirmation.isNotEmpty()) {
                Text(
                    "Аффирмация дня: «${selected.affirmation.trimEnd('.')}»",
                    style = Type.small.copy(color = Color(0xFFD4E9E5)),
                )
            }
            GhostPill("Открыть календарь и гороскоп", {
                nav.navigate("moon?date=${selected.date}")
            }, Modifier, true)
        }
    }
}

/**
 * Each entry holds a navigation route, an icon name, and a title-and-description pair. The icon
 * name also picks the background art through the map in FutureBlock.
 */
private val FUTURE = listOf(
    Triple("life/career", "compass", "Карьерный компас" to
        "В чём твоё призвание, откуда придут деньги и какие месяцы этого года станут поворотными"),
    Triple("life/love", "heart", "Вторая половинка" to
        "Какой человек тебе подходит, где и как вы встретитесь и какой будет ваша любовь"),
    Triple("acg", "globe", "Астрокартография" to
        "Города мира, где к тебе легче придут любовь, успех и ощущение дома"),
)

@Composable
fun FutureBlock(me: Me, nav: NavController) {
    Text("Взгляд в будущее", style = Type.h2, modifier = Modifier.padding(top = 4.dp))
    // Icon name -> background art name
    val arts = mapOf("compass" to "compass", "heart" to "love", "globe" to "globe")
    for ((route, icon, text) in FUTURE) {
        val (title, lead) = text
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(Brush.linearGradient(listOf(Color(0xFF152240), Color(0xFF0D172E))))
                .border(1.dp, Color(0x40BDF5EA), RoundedCornerShape(22.dp))
                .clickable { nav.navigate(route) },
        ) {
            // Icon names missing from the map fall back to the compass art. The art is pinned to
            // the right edge at 150dp.
            Art(arts[icon] ?: "compass", Modifier.align(Alignment.CenterEnd).size(150.dp).padding(end = 4.dp))
            Column(
                Modifier.fillMaxWidth().padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(namedIcon(icon), null, Modifier.size(30.dp), Palette.accentHi)
                    Spacer(Modifier.width(12.dp))
                    Text(title, style = Type.h3.copy(fontSize = 21.sp))
                }
                // The end padding keeps the description from running fully under the right-aligned
                // art.
                Text(lead, style = Type.small, modifier = Modifier.padding(end = 70.dp))
            }
        }
    }
}

@Composable
fun BlogHome(nav: NavController) {
    val api = LocalContext.current.garvovia.api
    // Start from the cached response, if any, then refresh it from the server.
    val r = remember("/api/blog") {
        Remote<BlogList>(api.peek("/api/blog")?.let { cached ->
            runCatching { api.json.decodeFromJsonElement(BlogList.serializer(), cached) }.getOrNull()
        })
    }
    LaunchedEffect(r, r.attempt) {
        r.error = null
        try {
            r.value = api.decode(BlogList.serializer(), api.get("/api/blog"))
        } catch (e: ApiError) {
            if (r.value == null) r.error = e.message
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (r.value == null) r.error = unexpected(e)
        }
    }
    // Only the first article is shown. A missing or empty list, or no data yet, draws nothing.
    val item = r.value?.articles?.firstOrNull() ?: return

    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(Color(0xFF0D172E))
            .border(1.dp, Color(0x40BDF5EA), RoundedCornerShape(22.dp))
            .clickable { nav.navigate(Routes.page("/blog")) },
    ) {
        // The picture is drawn at 16:9, and its fill colour matches the card background below it.
        FadedPicture(item.cover, Modifier, 16f / 9f, Color(0xFF0D172E))
        // The negative offset pulls the text block 28dp up, so the label and title overlap the
        // bottom of the picture.
        Column(
            Modifier
                .padding(start = 16.dp, end = 16.dp, bottom = 16.dp)
                .offset(y = (-28).dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("БЛОГ", style = Type.caption.copy(
                color = Color(0xFFBDF5EA),
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.5.sp,
            ))
            Text(item.title,
                style = Type.body.copy(fontSize = 21.sp, fontWeight = FontWeight.SemiBold))
            if (item.lead.isNotEmpty()) {
                Text(item.lead,
                    style = Type.small.copy(color = Palette.mist),
                    maxLines = 3)
            }
            GhostPill("Все статьи", { nav.navigate(Routes.page("/blog")) }, Modifier, true)
        }
    }
}

@Composable
fun YearHome(nav: NavController) {
    // LocalDate.now() reads the system default zone, so the month check follows the device's
    // calendar.
    val today = java.time.LocalDate.now()
    // From October on, the card already offers the next year.
    val year = today.year + if (today.monthValue >= 10) 1 else 0
    val api = LocalContext.current.garvovia.api
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(26.dp))
            .clickable { nav.navigate("year") },
    ) {
        // matchParentSize does not take part in measuring the Box, so the Column sets the card's
        // height. The image is then cropped to fill whatever height results.
        coil.compose.AsyncImage(
            model = api.url("/static/hero-year.webp"),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
        )
        // The overlay darkens toward the bottom, behind the white text, while the top of the image
        // stays mostly visible.
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        listOf(Color(0x40060B18), Color(0xEB060B18))
                    )
                )
        )
        // The 110dp top padding leaves a band of picture above the year and sets much of the
        // card's height.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 110.dp, end = 20.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("$year", style = Type.body.copy(
                color = Color(0xFFF5D58A),
                fontSize = 40.sp,
                fontWeight = FontWeight.Bold,
            ))
            Text("Твой разбор по матрице судьбы на $year год",
                style = Type.body.copy(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, color = Color.White))
            Text("Каким будет твой $year: откуда придут деньги и любовь, " +
                "что пора отпустить и на что решиться. Узнай по своей дате " +
                "рождения — за минуту.",
                style = Type.small.copy(color = Color(0xFFE6EDFC)))
            // Both the pill and the whole card open the same "year" route.
            GhostPill("Узнать свой $year год", { nav.navigate("year") }, Modifier, true)
        }
    }
}
