package com.garvovia.app.ui.components

import android.graphics.Picture
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import com.caverock.androidsvg.SVG
import com.garvovia.app.ui.theme.Palette
import kotlin.math.hypot

// data-node="…" … <circle class="mx-hit" cx cy r> in the matrix SVG.
fun matrixHits(svg: String): List<SvgHit> =
    Regex("""data-node="([^"]+)"[^>]*><circle class="mx-hit" cx="([\d.]+)" cy="([\d.]+)" r="([\d.]+)"""")
        .findAll(svg)
        .map { SvgHit(it.groupValues[1], it.groupValues[2].toFloat(), it.groupValues[3].toFloat(), it.groupValues[4].toFloat()) }
        .toList()

// SVG → native Canvas via AndroidSVG onto a Picture once per (svg, css).
// The picture is scaled to whatever size we lay out. With hits, a tap maps
// view coords → SVG user units → nearest center within radius (+10u finger
// slop); otherwise the tap reports null.
/** A parsed chart: its picture and the viewBox it was drawn from. */
private class Drawn(val picture: Picture, val x: Float, val y: Float, val w: Float, val h: Float)

@Composable
fun SvgChart(
    svg: String,
    css: String,
    modifier: Modifier = Modifier,
    maxWidth: Dp? = null,
    hits: List<SvgHit> = emptyList(),
    selectedId: String? = null,
    onTap: ((String?) -> Unit)? = null,
) {
    // Parsing and rendering rerun only when svg or css change. Any failure gives null, and the
    // composable returns without drawing or taking space.
    val drawn = remember(svg, css) {
        runCatching {
            val doc = SVG.getFromString(SvgStyles.prepare(svg, css))
            val vb = doc.documentViewBox
            // Without a viewBox the document size is used and the origin is 0,0.
            val vbW = if (vb != null) vb.width() else doc.documentWidth
            val vbH = if (vb != null) vb.height() else doc.documentHeight
            val pic = doc.renderToPicture(vbW.toInt(), vbH.toInt())
            Drawn(pic, vb?.left ?: 0f, vb?.top ?: 0f, vbW, vbH)
        }.getOrNull()
    } ?: return

    var chartModifier = modifier.fillMaxWidth()
    if (maxWidth != null) chartModifier = chartModifier.widthIn(max = maxWidth)
    // Intrinsic ratio from the SVG so parents that give only width still get height.
    chartModifier = chartModifier.aspectRatio(drawn.w / drawn.h)
    if (onTap != null) {
        chartModifier = chartModifier.pointerInput(hits) {
            detectTapGestures { p ->
                val k = drawn.w / size.width   // uniform fit: same scale for x and y
                // Example: a viewBox of 0 0 400 400 drawn 800 px wide gives k = 0.5, so a tap at
                // (200, 100) px lands at (100, 50) units.
                val ux = drawn.x + p.x * k
                val uy = drawn.y + p.y * k
                val hit = hits.minByOrNull { h -> hypot(h.x - ux, h.y - uy) }
                // The slop is in SVG units, so its size on screen scales with the chart. An empty
                // hit list always reports null.
                onTap(if (hit != null && hypot(hit.x - ux, hit.y - uy) <= hit.r + 10f) hit.id else null)
            }
        }
    }
    Canvas(modifier = chartModifier) {
        val k = size.width / drawn.w
        drawContext.canvas.nativeCanvas.apply {
            // Save and restore keep the scale off the ring drawn next, whose coordinates are
            // already in pixels.
            save()
            scale(k, k)
            drawPicture(drawn.picture)
            restore()
        }
        // Selected-node ring.
        hits.firstOrNull { it.id == selectedId }?.let { h ->
            drawCircle(
                color = Palette.accentHi,
                radius = 1.5f + h.r * k,
                center = Offset((h.x - drawn.x) * k, (h.y - drawn.y) * k),
                style = Stroke(width = 3f),
            )
        }
    }
}
