/*
 * Builds the "Harmony" hub screen, which shows an optional practice-of-the-day banner, one wide
 * featured sleep tile and a two-column grid of the other practice tiles. PRACTICE_TILES is the
 * fixed catalogue. PracticesHubScreen filters it by the user's enabled features, fetches today's
 * practice through the app API, and lays the tiles out with HarmonyTile. Every tap goes through
 * NavController.openTile, which maps a tile route to a navigation destination. HubTileView is a
 * separate, self-contained tile style with a gradient and a star-dot background.
 */
package com.garvovia.app.ui.hub

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import androidx.navigation.NavController

import com.garvovia.app.garvovia
import com.garvovia.app.data.Me
import com.garvovia.app.data.PracticeToday
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.components.ScreenColumn
import com.garvovia.app.ui.components.namedIcon
import com.garvovia.app.ui.components.rememberRemote
import com.garvovia.app.ui.main.Routes
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import com.garvovia.app.ui.today.SectionHead
import com.garvovia.app.ui.today.WideTile

import java.time.LocalDate

/**
 * The order of this list is the display order. The screen drops entries by route and feature, and
 * the sleep entry is pulled out as the featured tile, so reordering here changes the grid rows.
 */
val PRACTICE_TILES = listOf(
    HubTile("astrology", "moon", "moon", "Лунный календарь", "Луна, удачные дни, твой гороскоп", Color(0xFF73E1CB)),
    HubTile("tarot", "tarot-ask", "cards", "Спросить карты", "Вопрос и три карты Таро", Color(0xFF97EEDC), "/static/hz-cards.webp"),
    HubTile("runes", "runes", "rune", "Руны", "Руна дня и расклад из трёх", Color(0xFF3B82F6), "/static/hz-runes.webp"),
    HubTile("dreams", "dreams", "dream", "Сонник", "Что значит твой сон", Color(0xFF91EFDC), "/static/calm-sleep.webp"),
    HubTile(null, "sleep", "harmony", "Музыка для сна", "Дождь, море, камин, лесная ночь", Color(0xFF2DD4BF), "/static/sleep-rain.webp"),
    HubTile(null, "harmony", "harmony", "Медитации", "Медитации и дыхание перед сном", Color(0xFF2DD4BF), "/static/calm-med.webp"),
    HubTile("practices", "practices-all", "lotus", "Практики", "Дыхание, ритуалы, аффирмации", Color(0xFF80E6D1), "/static/pr-ritual.webp"),
    HubTile("mood_diary", "diary", "diary", "Дневник", "Как ты сегодня", Color(0xFFFBBF24), "/static/hz-diary.webp"),
)

@Composable
fun HubTileView(t: HubTile, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(22.dp)
    Box(
        modifier
            .heightIn(min = 136.dp)
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF111C35),
                        Color(0xFF081022),
                    ),
                ),
            )
            .border(1.dp, Palette.lineStrong, shape)
            .clickable(onClick = onClick),
    ) {
        // matchParentSize makes the canvas exactly as large as the Box without changing how the
        // Box is measured, so the Column alone decides the tile height (at least 136dp).
        Canvas(Modifier.matchParentSize()) {
            // The radial glow is centred on the top-left corner. Its radius is 0.75 of the larger
            // side, so on a 160x136 tile it fades out at 120px.
            drawRect(
                Brush.radialGradient(
                    listOf(
                        t.color.copy(0.32f),
                        Color.Transparent,
                    ),
                    Offset.Zero,
                    size.maxDimension * 0.75f,
                ),
            )
            // The dot positions are fractions of the canvas size, so they stay in the same
            // relative places at any tile size. For example, on a 200x150 canvas the first dot
            // sits at (156, 33).
            for ((sx, sy) in listOf(0.78f to 0.22f, 0.88f to 0.64f, 0.64f to 0.84f)) {
                drawCircle(Color.White.copy(0.6f), 1.4f, Offset(size.width * sx, size.height * sy))
            }
        }
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Icon(
                namedIcon(t.icon),
                null,
                Modifier.size(30.dp),
                tint = Palette.accentHi,
            )
            Spacer(Modifier.height(10.dp))
            Text(t.title, style = Type.h3.copy(fontSize = 20.sp, lineHeight = 23.sp))
            Spacer(Modifier.height(4.dp))
            Text(t.text, style = Type.caption.copy(color = Palette.mist, lineHeight = 18.sp))
        }
    }
}

@Composable
fun PracticesHubScreen(me: Me, nav: NavController) {
    // A tile is kept when its feature is null or me.isOn reports it as on. Any tile whose route is
    // "moon" is always left out of this screen.
    val deck = PRACTICE_TILES.filter { !(it.feature != null && !me.isOn(it.feature)) && it.route != "moon" }
    val ctx = LocalContext.current
    val api = ctx.garvovia.api
    // The ISO date string (yyyy-MM-dd) is both the rememberRemote key and the date query
    // parameter, so the request and its key always refer to the same day.
    val today = LocalDate.now().toString()
    val practice = rememberRemote(today) {
        // When the practices feature is off, the block returns null without calling the API, and
        // the banner below is never shown.
        if (me.isOn("practices")) api.decode(PracticeToday.serializer(), api.get("/api/practices/today?date=$today")) else null
    }
    ScreenColumn("Гармония") {
        Text("Немного внимания к себе каждый день.", style = Type.body)
        val banner = practice.value?.personal ?: practice.value?.day
        if (banner != null) {
            WideTile(
                kicker = if (practice.value?.personal != null) "Твоя практика" else "Практика дня",
                title = banner.title,
                text = banner.lead,
                meta = "${banner.minutes} мин",
                onClick = { nav.navigate(Routes.practice(banner.id)) },
                picture = {
                    AsyncImage(
                        model = api.url("/static/pp-${banner.id}.webp"),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                },
            )
        }
        SectionHead("Всё для себя")
        deck.firstOrNull { it.route == "sleep" }?.let { t ->
            HarmonyTile(
                t,
                Modifier.fillMaxWidth(),
                true,
                { nav.openTile(t.route) },
            )
        }
        val rest = deck.filter { it.route != "sleep" }
        // chunked(2) splits the tiles into rows. Five tiles, for example, give rows of 2, 2 and 1.
        for (row in rest.chunked(2)) {
            // IntrinsicSize.Min together with fillMaxHeight on each tile makes both tiles in a row
            // as tall as the taller one.
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (t in row) {
                    HarmonyTile(t, Modifier.weight(1f).fillMaxHeight(), onClick = { nav.openTile(t.route) })
                }
                // A lone tile in the last row gets a weighted spacer beside it, so it keeps half
                // the width instead of stretching across the row.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/** Плитка режима Гармонии: крупное фото, заголовок в ~2 строки, подпись. */
@Composable
private fun HarmonyTile(
    tile: HubTile,
    modifier: Modifier,
    featured: Boolean = false,
    onClick: () -> Unit,
) {
    // The 22dp corners match HubTileView. The same shape is used for the clip and the border, so
    // the outline follows the rounded edge.
    val shape = RoundedCornerShape(22.dp)
    val api = LocalContext.current.garvovia.api
    Column(
        modifier
            .clip(shape)
            .background(Color(0xFF0E1426))
            .border(1.dp, Palette.cardLine, shape)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A tile with a picture shows a cropped image, 170dp high when featured and 118dp
        // otherwise. A tile without one falls back to its named icon, tinted with the tile colour.
        if (tile.pic != null) {
            AsyncImage(
                model = api.url(tile.pic),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().height(if (featured) 170.dp else 118.dp),
                contentScale = ContentScale.Crop,
            )
        } else {
            Icon(
                namedIcon(tile.icon),
                null,
                Modifier.padding(start = 14.dp, top = 14.dp).size(24.dp),
                tint = tile.color,
            )
        }
        Column(
            Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Both text lines are capped at two lines, and the featured tile uses larger type, so
            // grid rows stay compact.
            Text(
                tile.title,
                style = Type.h3.copy(
                    color = Color.White,
                    fontSize = if (featured) 20.sp else 15.sp,
                    lineHeight = if (featured) 24.sp else 19.sp,
                ),
                maxLines = 2,
            )
            Text(
                tile.text,
                style = Type.caption.copy(color = Color(0xFFA9B3C7), fontSize = 13.sp, lineHeight = 17.sp),
                maxLines = 2,
            )
        }
    }
}

/** Куда ведёт плитка: «tarot-ask» и «practices-all» — через экран `tool`,
 * остальные маршруты — напрямую. */
fun NavController.openTile(route: String) {
    // Only "tarot-ask" and "practices-all" are rewritten through Routes.tool. The tarot entry also
    // carries the "?ask=1" suffix. Any other route string is passed to navigate unchanged, so it
    // must already be a valid destination.
    when (route) {
        "tarot-ask" -> navigate(Routes.tool("tarot", "?ask=1"))
        "practices-all" -> navigate(Routes.tool("practices"))
        else -> navigate(route)
    }
}
