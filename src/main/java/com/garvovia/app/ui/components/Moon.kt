package com.garvovia.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garvovia.app.R
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos

// Map known phase names to a representative apparent angle as a fallback
// (0 = new, 90 = waxing quarter, 180 = full, 270 = waning quarter).
private val PHASE_ANGLE: Map<String, Double> = mapOf(
    "new" to 0.0,
    "waxingCrescent" to 45.0,
    "firstQuarter" to 90.0,
    "waxingGibbous" to 135.0,
    "full" to 180.0,
    "waningGibbous" to 225.0,
    "lastQuarter" to 270.0,
    "waningCrescent" to 315.0,
)

@Composable
fun MoonDisc(
    phase: String,
    phaseAngle: Double? = null,
    diameter: Dp = 84.dp,
    modifier: Modifier = Modifier,
) {
    // An explicit angle wins, and an unknown phase name falls back to full.
    val degrees = phaseAngle ?: PHASE_ANGLE[phase] ?: 180.0
    // Kotlin's % keeps the sign of the dividend, so negatives need a second wrap: -90 gives -90,
    // then 270.
    val angle = ((degrees % 360) + 360) % 360
    val waxing = angle <= 180
    // +1 at new moon, 0 at a quarter, -1 at full moon.
    val t = cos((if (waxing) angle else 360 - angle) * PI / 180).toFloat()

    Box(modifier = modifier.size(diameter).clip(CircleShape)) {
        // The moon photograph underneath.
        Image(
            painter = painterResource(R.drawable.moon),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // Shadow veil drawn on top: a half-disc plus an elliptical terminator.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val r = size.minDimension / 2f
            val center = Offset(size.width / 2f, size.height / 2f)

            val shadow = Path().apply {
                moveTo(center.x, center.y - r)
                // left half of the disc, from top to bottom
                arcTo(Rect(center, r), startAngleDegrees = -90f, sweepAngleDegrees = -180f, forceMoveTo = false)
                // elliptical terminator back to the top; its bulge side depends on the sign of t
                val termW = abs(t) * r
                // The ellipse is |t|·r wide. For t > 0 it bulges right, so the shadow covers more
                // than half and leaves a crescent. For t < 0 it bulges left, so the shadow shrinks
                // to a gibbous. At t = 0 it is a straight line, and at t = -1 the shadow has no
                // area.
                arcTo(
                    Rect(center.x - termW, center.y - r, center.x + termW, center.y + r),
                    startAngleDegrees = 90f,
                    sweepAngleDegrees = if (t > 0f) -180f else 180f,
                    forceMoveTo = false,
                )
                close()
            }

            // Waning phases mirror the veil so the shadow sits on the right.
            val flip = if (waxing) 1f else -1f
            withTransform({ scale(flip, 1f, pivot = center) }) {
                drawPath(shadow, Color(0xE606040D))
            }
        }
    }
}
