/*
 * Shows the astrocartography screen. The view is seeded from `api.peek` so cached data can appear
 * at once, and is then refetched whenever the `Remote`'s attempt changes. A land outline is loaded
 * once on the IO dispatcher and kept in `landCache`, so later visits skip that load. The screen
 * branches on the `locked` and `needBirth` flags. Otherwise it draws a map with dots for one
 * theme's line points, chips to pick that theme, and a plate per theme listing cities.
 */
package com.garvovia.app.ui.life

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.garvovia.app.garvovia
import com.garvovia.app.data.AcgView
import com.garvovia.app.data.Api
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.Me
import com.garvovia.app.ui.components.Chip
import com.garvovia.app.ui.components.Chips
import com.garvovia.app.ui.components.GhostPill
import com.garvovia.app.ui.components.PlusLock
import com.garvovia.app.ui.components.Loading
import com.garvovia.app.ui.components.Plate
import com.garvovia.app.ui.components.Remote
import com.garvovia.app.ui.components.ScreenColumn
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.components.unexpected
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.main.goTab
import com.garvovia.app.ui.theme.Type
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * Lives for the whole process and is shared by every composition of the screen. It is set only
 * when `loadLand` returns non-null, so a failed load is tried again on the next visit.
 */
private var landCache: Path? = null

/**
 * Keyed by each line's planet string; a planet missing from this map is drawn white on the canvas.
 */
internal val PLANET_COLOR = mapOf(
    "sun" to Color(0xFFFDBA3B),
    "moon" to Color(0xFFE5E7EB),
    "mercury" to Color(0xFF9FB7C9),
    "venus" to Color(0xFF80E6D1),
    "mars" to Color(0xFFEF4444),
    "jupiter" to Color(0xFFF59E0B),
    "saturn" to Color(0xFFA3A380),
    "uranus" to Color(0xFF22D3EE),
    "neptune" to Color(0xFF73E1CB),
    "pluto" to Color(0xFF97EEDC),
)

/**
 * Keyed by theme id; a chip whose id is missing here falls back to `Palette.gold`.
 */
internal val THEME_COLOR = mapOf(
    "love" to Color(0xFFB1F0E3),
    "career" to Color(0xFFFCD34D),
    "home" to Color(0xFFA7F3D0),
    "care" to Color(0xFFFCA5A5),
)

@Composable
fun AcgScreen(me: Me, nav: NavController) {
    val ctx = LocalContext.current
    val api = ctx.garvovia.api
    // Keyed on the path so the `Remote` survives recomposition. If the peeked JSON fails to
    // decode, `runCatching` yields null instead of throwing, and the screen shows `Loading` until
    // the fetch lands.
    val data = remember("/api/astrocartography") { Remote<AcgView>(api.peek("/api/astrocartography")?.let { runCatching { api.json.decodeFromJsonElement(AcgView.serializer(), it) }.getOrNull() }) }.also {
        // Runs again when `attempt` changes. An error is recorded only if there is no value, so on
        // a failed refresh the earlier data stays on screen.
        LaunchedEffect(it, it.attempt) {
            it.error = null
            try { it.value = api.decode(AcgView.serializer(), api.get("/api/astrocartography")) }
            catch (e: ApiError) { if (it.value == null) it.error = e.message }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { if (it.value == null) it.error = unexpected(e) }
        }
    }
    var land by remember { mutableStateOf(landCache) }
    var chosen by remember { mutableStateOf<String?>(null) }
    val draw = remember { Animatable(0f) }
    // Runs once per entry. The dot animation starts only after the land load returns, so the dots
    // grow in after the map appears, or at once when the land was already cached.
    LaunchedEffect(Unit) {
        if (land == null) {
            val pts = withContext(Dispatchers.IO) { loadLand(api) }
            if (pts != null) landCache = pts
            land = pts
        }
        draw.animateTo(1f, tween(2200))
    }
    ScreenColumn("Астрокартография", onBack = { nav.popBackStack() }) {
        Text("Города мира, где к тебе легче придут любовь, успех и ощущение дома — по линиям планет в момент твоего рождения.", style = Type.body)
        val v = data.value ?: return@ScreenColumn Loading()
        if (v.locked) { Plate { AcgLocked(nav) } }
        else if (v.needBirth) { Plate { AcgBirth(nav) } }
        else {
            Box(
                Modifier.fillMaxWidth().aspectRatio(2f).clip(RoundedCornerShape(20.dp))
                    .background(Brush.radialGradient(listOf(Color(0xFF1E3A5F), Color(0xFF0B1630))))
                    .border(1.dp, Palette.lineStrong, RoundedCornerShape(20.dp))
            ) {
                Canvas(Modifier.matchParentSize()) {
                    // Equirectangular mapping: 360° of longitude across, 180° of latitude down.
                    val kx = size.width / 360f; val ky = size.height / 180f
                    // Scaling by `kx` and `ky` from the origin means the path is drawn in degree
                    // units spanning 0–360 across and 0–180 down.
                    land?.let { scale(kx, ky, Offset.Zero) { drawPath(it, Color(0x66B8D4CE)) } }
                    val shown = v.themes.filter { it.lines.isNotEmpty() }
                    // Falls back to the first theme that has lines when `chosen` is null or names
                    // a theme that is not shown.
                    val active = shown.firstOrNull { it.id == chosen } ?: shown.firstOrNull()
                    active?.lines?.forEach { line ->
                        val colour = PLANET_COLOR[line.planet] ?: Color.White
                        for (p in line.points) {
                            // For example, on a 720×360 canvas `kx` = `ky` = 2, so a point at lon
                            // 30, lat 60 lands at (420, 60). Lon −180 maps to the left edge and
                            // lat 90 to the top.
                            val o = Offset(((p.lon + 180) * kx).toFloat(), ((90 - p.lat) * ky).toFloat())
                            // A white disc 1.5 px wider sits under the coloured one, forming a
                            // ring. Both radii are zero when the animation starts.
                            drawCircle(Color.White, 7f * draw.value, o)
                            drawCircle(colour, 5.5f * draw.value, o)
                        }
                    }
                }
            }
            Chips {
                for (t in v.themes) {
                    // Themes without lines are disabled and cannot be chosen, so `chosen` only
                    // ever holds the id of a theme with lines.
                    val noLines = t.lines.isEmpty()
                    Chip(
                        t.title,
                        selected = !noLines && t.id == (chosen ?: v.themes.firstOrNull { it.lines.isNotEmpty() }?.id),
                        color = THEME_COLOR[t.id] ?: Palette.gold,
                        enabled = !noLines,
                        onClick = { if (!noLines) chosen = t.id },
                    )
                }
            }
            // Only themes with at least one line get a plate.
            for (t in v.themes.filter { it.lines.isNotEmpty() }) Plate {
                Column {
                    Text(t.title, style = Type.subtitle)
                    Spacer(Modifier.height(8.dp))
                    Text("Ближайшие тебе места:", style = Type.label)
                    for (c in t.cities) Text("• ${c.name} — ${km(c.distanceKm)} · ${c.sign}", style = Type.body)
                    Text(
                        if (t.lines.isNotEmpty()) "линии на карте ›" else "нужно точное время рождения",
                        style = Type.label,
                        color = if (t.lines.isNotEmpty()) Palette.amethyst else Palette.textFaint,
                    )
                }
            }
        }
    }
}

/** Карта входит в Плюс: замок и путь к подписке. */
@Composable
private fun AcgLocked(nav: NavController) = PlusLock("«Астрокартография» входит в GarvoVia Плюс.", nav)

/** Без данных рождения карту не построить. */
@Composable
private fun AcgBirth(nav: NavController) {
    Text("Для карты нужны дата, время и место рождения.", style = Type.body)
    GhostPill("Добавить данные рождения", onClick = { nav.goTab("profile") }, full = true)
}

/** 1234 → «1 234 км». */
private fun km(n: Int): String = "%,d".format(Locale.ROOT, n).replace(',', '\u00a0') + " км"

/**
 * Контуры суши из /static/land.json ({"rings": [[lon, lat, lon, lat, …], …]}) в градусах карты:
 * x = lon + 180, y = 90 − lat. Null, если файл не пришёл или не читается.
 */
private suspend fun loadLand(api: Api): Path? = runCatching {
    val rings = api.get("/static/land.json")["rings"]!!.jsonArray
    Path().apply {
        rings.forEach { ring ->
            val xs = ring.jsonArray.map { it.jsonPrimitive.double }
            var i = 0
            while (i + 1 < xs.size) {
                val x = (xs[i] + 180).toFloat(); val y = (90 - xs[i + 1]).toFloat()
                if (i == 0) moveTo(x, y) else lineTo(x, y)
                i += 2
            }
            close()
        }
    }
}.getOrNull()
