/*
 * Draws an animated, square circular diagram that scales with its width. The lowest layer is a
 * canvas with a breathing glow, a thin ring and a slowly turning ring of dots. Above it sit a
 * rotating core glyph at the centre and five medallions circling it. One infinite transition
 * drives four float values, and drawing and layout read them so each frame follows the animation.
 * Positions use a 360-unit space, converted to pixels on the canvas and to dp for laid-out
 * children, so both layers line up; PLANETS supplies each medallion's glyph, orbit radius and
 * starting angle.
 */
package com.garvovia.app.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.garvovia.app.ui.theme.Palette
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** The five orbiting modalities: glyph name, orbit radius and start angle in degrees. */
private val PLANETS = listOf(
    Triple("tarot", 104f, -62f),
    Triple("human-design", 104f, 58f),
    Triple("practices", 104f, 178f),
    Triple("numerology", 152f, -8f),
    Triple("astrology", 152f, 218f),
)

/**
 * The orrery.
 *
 * The destiny matrix sits at the centre, slowly counter-rotating; five planet
 * medallions orbit it clockwise, all at the same speed.
 *
 * Everything is laid out in a 360-unit virtual space mapped onto the real
 * canvas, so the orbit geometry is identical whatever the width.
 */
@Composable
fun Orrery(modifier: Modifier = Modifier) {
    // A single transition keeps all four animations on one clock, so their relative phases stay
    // fixed.
    val tr = rememberInfiniteTransition(label = "orrery")
    // One full clockwise turn every 60 seconds; when the value wraps from 360 back to 0 the angle
    // is unchanged, so there is no visible jump.
    val medallions = tr.animateFloat(
        0f, 360f,
        infiniteRepeatable(tween(60_000, easing = LinearEasing)), label = "orbit",
    )
    // Goes from 0 to -360 in 120 seconds, so the core turns counter-clockwise at half the
    // medallions' speed.
    val matrix = tr.animateFloat(
        0f, -360f,
        infiniteRepeatable(tween(120_000, easing = LinearEasing)), label = "core",
    )
    // One full turn every 240 seconds, a quarter of the medallion speed.
    val particles = tr.animateFloat(
        0f, 360f,
        infiniteRepeatable(tween(240_000, easing = LinearEasing)), label = "dots",
    )
    // Reverse mode runs 0→1→0, so each full breath lasts 10 seconds with eased turns at both ends.
    val breathe = tr.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(5_000, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "breath",
    )

    // The 1:1 aspect ratio makes height equal width, so one unit scale serves both axes and the
    // centre is a true circle centre.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(1f),
    ) {
        // This unit is in dp for laid-out children, while the canvas below computes the same ratio
        // in pixels.
        val vu = maxWidth / 360f // one virtual unit, in dp

        // Nebula, the critical ring and the starlit particle ring.
        Canvas(Modifier.fillMaxSize()) {
            val u = size.width / 360f
            val c = Offset(size.width / 2f, size.height / 2f)

            // The radius swings between 0.94 and 1.06 of 84 units; on a 360-pixel canvas that is
            // about 79 to 89 pixels.
            val glowRadius = (84 * u) * (0.94f + 0.12f * breathe.value)
            // The gradient's radius equals the circle's, so the colours fade to transparent
            // exactly at its edge, while alpha pulses between 0.75 and 1.
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(
                        Color(0x8CA78BFA),
                        Color(0x297C3AED),
                        Color.Transparent,
                    ),
                    center = c,
                    radius = glowRadius,
                ),
                radius = glowRadius,
                center = c,
                alpha = 0.75f + 0.25f * breathe.value,
            )
            // Radius 104 matches the inner orbit in PLANETS, so three medallions travel along this
            // ring.
            drawCircle(
                color = Palette.accent.copy(alpha = 0.38f),
                radius = 104 * u,
                center = c,
                style = Stroke(width = 1.0f * u),
            )

            // Particles on the orbit ring 152u, one per 7 units of its circumference.
            val count = (2 * PI * 152.0 / 7.0).toInt()
            // The count is 2π·152/7 ≈ 136.4, truncated to 136 dots, so each dot sits about 2.65°
            // from the next.
            for (i in 0 until count) {
                // Converts degrees to radians; adding the particle value turns the whole ring
                // together.
                val a = (i * 360f / count + particles.value) * PI.toFloat() / 180f
                // Because screen y points down, increasing angles move each dot clockwise.
                drawCircle(
                    color = Palette.accent.copy(alpha = 0.45f),
                    radius = 0.9f * u,
                    center = Offset(
                        c.x + cos(a) * (152 * u),
                        c.y + (152 * u) * sin(a),
                    ),
                )
            }
        }

        // The matrix core, counter-rotating slowly.
        AssetSvg(
            "glyphs/destiny-matrix.svg",
            modifier = Modifier
                .align(Alignment.Center)
                .size(84 * vu)
                .rotate(matrix.value),
            tint = Palette.accentHi,
        )

        // The five orbiting medallions.
        PLANETS.forEach { (glyph, r, base) ->
            val theta = (base + medallions.value) * PI.toFloat() / 180f
            // Gives an offset from the centre in virtual units. For example, tarot starts at r=104
            // and -62°, giving x≈48.8.
            val x = r * cos(theta)
            // At the same start, y≈-91.8, which places tarot up and to the right, because negative
            // y is upward on screen.
            val y = r * sin(theta)
            // Aligning to the centre first makes the offset measure from the diagram's centre to
            // the medallion's centre.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset(x = x * vu, y = y * vu)
                    .size(46 * vu)
                    .clip(CircleShape)
                    .background(Palette.panel2)
                    .border(1.dp, Palette.lineStrong, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The asset path comes from the PLANETS glyph name, so each entry needs a matching
                // file under glyphs/.
                AssetSvg(
                    "glyphs/$glyph.svg",
                    modifier = Modifier
                        .size(30 * vu)
                        .padding(1.dp),
                    tint = Palette.accentHi,
                )
            }
        }
    }
}
