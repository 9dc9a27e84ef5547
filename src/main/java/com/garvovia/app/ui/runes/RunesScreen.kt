/*
 * Draws rune stones and builds the runes screen. A RunesView for today's date is shown from the
 * cache first, then refreshed from the network, and it feeds the rune-of-the-day card and the list
 * of all runes. A form fetches a spread, and also asks for a reading when the user has plus or
 * free access. Tapping any rune sets detail, which opens a bottom sheet. RuneStone scales a
 * 60-unit-wide design grid by k and maps rune stroke coordinates onto it, and withRuneRotation
 * flips the symbol for reversed runes.
 */
package com.garvovia.app.ui.runes

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.garvovia.app.garvovia
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.Rune
import com.garvovia.app.data.RunesView
import com.garvovia.app.ui.components.Caps
import com.garvovia.app.ui.components.Loading
import com.garvovia.app.ui.components.Plate
import com.garvovia.app.ui.components.Remote
import com.garvovia.app.ui.components.ScreenColumn
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.components.swing
import com.garvovia.app.ui.components.unexpected
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Камень с начертанной руной; при reversed символ повёрнут на 180°. */
@Composable
fun RuneStone(rune: Rune, size: Dp, reversed: Boolean = false, modifier: Modifier = Modifier) {
    // The canvas height is width times 76/60, so the design grid is 60 by 76 units. For example,
    // size 60.dp gives a canvas 76.dp tall.
    Canvas(modifier.size(size, size * 76 / 60)) {
        // k converts design units to pixels. A 120 px wide canvas gives k = 2, so the point (30,
        // 3) lands at (60, 6) px.
        val k = this.size.width / 60f
        // The stone is a closed shape of four cubic curves that starts and ends at the top centre
        // (30, 3) and stays within the 3..58 by 3..74 unit box.
        val stone = Path().apply {
            moveTo(30 * k, 3 * k)
            cubicTo(46 * k, 3 * k, 56 * k, 12 * k, 57 * k, 30 * k)
            cubicTo(58 * k, 52 * k, 49 * k, 72 * k, 30 * k, 73 * k)
            cubicTo(11 * k, 74 * k, 3 * k, 58 * k, 3 * k, 38 * k)
            cubicTo(3 * k, 16 * k, 13 * k, 3 * k, 30 * k, 3 * k)
            close()
        }
        drawPath(
            stone,
            brush = Brush.radialGradient(
                listOf(Color(0xFF63A094), Color(0xFF30436E), Color(0xFF182440)),
                center = Offset(21 * k, 23 * k),
                radius = 60 * k,
            ),
        )
        // A thin, translucent white rim is drawn over the gradient fill, using the same path.
        drawPath(stone, Color(0x2EFFFFFF), style = Stroke(1.2f * k))
        // The rotation pivot (30, 38) is the centre of the 60 by 76 grid, so a reversed symbol
        // stays inside the stone.
        withRuneRotation(reversed, k) {
            // Each stroke is a flat list of alternating x, y values, drawn as one open polyline in
            // its own path.
            rune.strokes.forEach { poly ->
                val path = Path()
                var i = 0
                // Stepping by two with i + 1 < size drops a trailing unpaired value. A stroke with
                // fewer than two values yields an empty path that draws nothing.
                while (i + 1 < poly.size) {
                    // A rune coordinate c maps to 15 + 3c units horizontally and 14 + 3c
                    // vertically. For example, the pair (2, 4) becomes (21k, 26k), and x values
                    // 0..10 span the middle 30 units of the stone.
                    val x = (15 + poly[i] * 3).toFloat() * k
                    val y = (14 + poly[i + 1] * 3).toFloat() * k
                    // The first pair starts the polyline and every later pair extends it with a
                    // straight segment.
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                    i += 2
                }
                drawPath(
                    path, Color(0xFFEAEFFC),
                    style = Stroke(3.2f * k, cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
            }
        }
    }
}

/** Для перевёрнутой руны рисует символ повёрнутым на 180° вокруг центра камня. */
private fun DrawScope.withRuneRotation(
    reversed: Boolean, k: Float, block: DrawScope.() -> Unit,
) { if (reversed) withTransform({ rotate(180f, Offset(30 * k, 38 * k)) }) { block() } else block() }

/** Экран рун: руна дня, расклад и подробное описание выбранной руны. */
@Composable
fun RunesScreen(nav: NavController) {
    val context = LocalContext.current
    val api = context.garvovia.api
    val scope = rememberCoroutineScope()

    // The URL carries today's date in ISO form, so a change of day seen on recomposition builds a
    // new key and a new Remote.
    val url = "/api/runes?date=" + LocalDate.now()

    // Keyed by url, this returns any cached response already decoded. A missing cache entry or a
    // decode failure leaves the value null, so Loading shows until the network answers.
    val remote = remember(url) {
        val cached = api.peek(url)
            ?.let { runCatching { api.json.decodeFromJsonElement(RunesView.serializer(), it) }.getOrNull() }
        Remote<RunesView>(cached)
    }.also { r ->
        LaunchedEffect(r, r.attempt) {
            // The old error is cleared before each try so that a retry starts from a clean state.
            r.error = null
            try {
                r.value = api.decode(RunesView.serializer(), api.get(url))
            } catch (e: ApiError) {
                // An error is shown only when there is nothing to display; cached data stays on
                // screen if the refresh fails.
                if (r.value == null) r.error = e.message
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (r.value == null) r.error = unexpected(e)
            }
        }
    }

    val pack = remote.value
    // null means no spread has been drawn yet.
    val spread = remember { mutableStateOf<List<Rune>?>(null) }
    // formBusy is shared by both form actions, so either one marks the form busy and clears
    // formError when it starts.
    val formBusy = remember { mutableStateOf(false) }; val formError = remember { mutableStateOf<String?>(null) }
    val detailState = remember { mutableStateOf<Rune?>(null) }; var detail by detailState
    val question = remember { mutableStateOf("") }
    val readingText = remember { mutableStateOf<String?>(null) }; val readingBusy = remember { mutableStateOf(false) }

    val me by context.garvovia.session.me.collectAsState()
    val activeSub = me?.user?.plus?.active == true
    // An active subscription or free access enables readings. A null me yields false for both
    // checks.
    val hasPlus = (activeSub || me?.user?.freeAccess == true)
    // swing.value drives the halo scale and the stone's vertical bob in the rune-of-the-day card.
    val swing = swing(durationMs = 5000)

    ScreenColumn("Руны", onBack = { nav.popBackStack() }) {
        // Returning early only replaces the column's content with Loading. The detail sheet below
        // is still composed.
        if (pack == null) { Loading(); return@ScreenColumn }

        // The rune-of-the-day card appears only when the pack includes a day rune.
        pack.day?.let { day ->
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(28.dp)).background(
                    Brush.verticalGradient(listOf(Color(0xFF1A284A), Color(0xFF0C1426))))
                    .background(Brush.radialGradient(listOf(Color(0x40F59E0B), Color.Transparent),
                        radius = 600f))
                    .padding(22.dp),
                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Caps("Руна дня", Palette.gold)
                Box(Modifier.padding(10.dp), contentAlignment = Alignment.Center) {
                    Box(
                        Modifier
                            .size(170.dp)
                            .graphicsLayer {
                                // The halo grows by 6% per unit of swing, so a value of 1 gives a
                                // scale of 1.06.
                                scaleX = 1f + (swing.value * 0.06f)
                                scaleY = 1f + (swing.value * 0.06f)
                            }
                            .background(
                                Brush.radialGradient(
                                    listOf(Color(0x8CF58220), Color.Transparent)
                                )
                            )
                    )
                    // The stone moves 5.dp per unit of swing, in step with the halo.
                    RuneStone(day, 120.dp, day.reversedNow, Modifier.offset(y= (swing.value * 5).dp))
                }
                Text(day.name + if (day.reversedNow) " (перевёрнутая)" else "", style = Type.h1.copy(fontSize = 28.sp))
                Text("«${day.keyword}»", style = Type.body.copy(fontStyle = FontStyle.Italic))
                // A reversed rune without reversed text shows an empty line instead of falling
                // back to the upright meaning.
                Text(
                    if (day.reversedNow) day.reversed.orEmpty() else day.meaning,
                    style = Type.bodyInk, textAlign = TextAlign.Center,
                )
                Text(
                    "Значение руны", modifier = Modifier.clickable { detail = day }.padding(6.dp),
                    style = Type.label.copy(color = Palette.accentHi))
            }
        }

        Plate {
            SpreadPlate(
                scope, api, question, spread, formBusy, readingText, formError, readingBusy,
                plus = hasPlus, open = detailState, nav = nav,
            )
        }

        Plate {
            // With an empty rune list, the plate still renders but holds no content.
            if (pack.runes.isNotEmpty()) {
                Caps("Все руны", Palette.gold)
                pack.runes.forEach { r ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { detail = r }.padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        RuneStone(r, 38.dp)
                        Column(Modifier.weight(1f)) {
                            Text(r.name, style = Type.body.copy(color = Palette.ink, fontSize = 16.sp))
                            Text("\u00ab${r.keyword}\u00bb", style = Type.hint)
                        }
                        Text("›", style = Type.body.copy(color = Palette.muted, fontSize = 18.sp))
                    }
                }
            }
        }
    }

    // The sheet is shown whenever detail is set, and dismissing it clears detail.
    detail?.let { r ->
        ModalBottomSheet(onDismissRequest = { detail = null }, sheetState = rememberModalBottomSheetState(true), containerColor = Color(0xFF0D162A)) {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 22.dp).padding(bottom = 30.dp),
                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                RuneStone(r, 110.dp, r.reversedNow)
                Text("«${r.keyword}»", style = Type.body.copy(fontStyle = FontStyle.Italic))
                Text(r.name + if (r.reversedNow) " (перевёрнутая)" else "", style = Type.h1.copy(fontSize = 28.sp))
                // The section order follows the rune's orientation. A reversed rune leads with its
                // reversed meaning and reversed advice, and shows the upright meaning third.
                // Sections whose body is null or blank are skipped.
                listOf(
                    if (r.reversedNow) "Перевёрнутая руна" to r.reversed
                    else "Значение" to r.meaning,
                    if (r.reversedNow) "Совет" to r.reversedAdvice
                    else "Совет" to r.advice,
                    if (r.reversedNow) "В прямом положении" to r.meaning
                    else "Перевёрнутая руна" to r.reversed,
                    "В любви" to r.love, "В работе и деньгах" to r.work,
                    "Руническая поэма" to r.poem,
                ).forEach { (h, b) ->
                    if (!b.isNullOrBlank()) {
                        Text(h, style = Type.h3.copy(color = Palette.gold), modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                        Text(b, style = Type.bodyInk, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
}
