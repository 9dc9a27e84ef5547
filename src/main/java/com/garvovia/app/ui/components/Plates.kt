/*
 * Shared Compose building blocks for cards and labels. Plate is a rounded, gradient-filled,
 * bordered column that other pieces sit inside. Caps, BigWords, FactCell and SectionTitle style
 * text from the Type theme. TagChip and Chips lay out pill labels in a wrapping row. PlusLock
 * shows blurred teaser text under a drawn padlock, with a button to the "plus" route, and swing
 * supplies a looping float for animations. The pieces share no state and read only their
 * parameters and theme values.
 */
package com.garvovia.app.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type

/**
 * One shape feeds both clip and border, so the outline follows the clipped corners exactly.
 */
private val PlateShape = RoundedCornerShape(24.dp)

@Composable
fun Plate(
    modifier: Modifier = Modifier,
    accent: Color = Color(0x33BDF5EA),
    onClick: (() -> Unit)? = null,
    padding: Dp = 18.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Modifier order matters. Clip comes first so both gradients are cut to the corners. The
    // second background paints the accent radial gradient over the vertical one, centred on the
    // top-left corner and fading out over 900 px. Clickable sits before padding so the padded area
    // also takes taps, and a null onClick adds no click handling at all.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(PlateShape)
            .background(
                Brush.verticalGradient(listOf(Color(0xFF111C35), Color(0xFF081022))),
            )
            .background(
                Brush.radialGradient(
                    listOf(accent, Color.Transparent),
                    center = Offset.Zero,
                    radius = 900f,
                ),
            )
            .border(1.dp, Palette.lineStrong, PlateShape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(padding),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) { content() }
}

/**
 * The text is uppercased here, so callers pass it in normal case.
 */
@Composable
fun Caps(text: String, color: Color = Color(0xFFCAE9E3)) =
    Text(
        text.uppercase(),
        style = Type.caption.copy(
            color = color,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.8.sp,
        ),
    )

@Composable
fun BigWords(text: String) =
    Text(
        text,
        style = Type.h2.copy(color = Color.White, fontSize = 23.sp, fontWeight = FontWeight.Medium, lineHeight = 30.sp),
    )

/**
 * Emits three siblings straight into the caller's layout with no container of its own, so spacing
 * comes from the enclosing Plate or Column. The text argument is shown plainly, while the fixed
 * teaser below it is always blurred and faded.
 */
@Composable
fun PlusLock(text: String, nav: NavController) {
    Text(text, style = Type.body)
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // The 28dp end padding keeps the blurred teaser clear of the 18dp lock drawn in the
        // top-end corner.
        Text(
            "Здесь твой личный текст: что сейчас важно именно для тебя, на что опереться и чего избегать, какие дни самые удачные и что сделать уже сегодня.",
            modifier = Modifier
                .blur(6.dp)
                .alpha(0.75f)
                .padding(end = 28.dp),
            style = Type.small.copy(color = Color(0xFFDAE4FA)),
        )
        // Padlock icon: rounded body plus a stroked shackle arc
        Canvas(Modifier.size(18.dp).align(Alignment.TopEnd)) {
            val c = Color(0xFFF5B83D)
            // The body starts at 15% of the width and 45% of the height and spans 70% by 50%. Its
            // edges therefore end at 85% of the width and 95% of the height.
            drawRoundRect(
                c,
                topLeft = Offset(size.width * 0.15f, size.height * 0.45f),
                size = Size(size.width * 0.7f, size.height * 0.5f),
                cornerRadius = CornerRadius(3f),
            )
            // A 180° sweep starting at 180° draws the upper half of an oval. The oval spans
            // 28%–72% of the width, inside the body, and its centre sits at 10% + 30% = 40% of the
            // height. The shackle's ends therefore touch down just above the body's top at 45%.
            drawArc(
                c,
                180f, 180f,
                useCenter = false,
                topLeft = Offset(size.width * 0.28f, size.height * 0.1f),
                size = Size(size.width * 0.44f, size.height * 0.6f),
                style = Stroke(3f),
            )
        }
    }
    CtaButton("Открыть полностью", { nav.navigate("plus") })
}

@Composable
fun TagChip(text: String, icon: String? = null, selected: Boolean? = null) {
    // Each of true, false and null picks its own background, foreground and border. Null gives the
    // neutral look, with Palette.ink as the text colour.
    val (bg, fg, border) = when (selected) {
        true -> Triple(Color(0x298FE3B8), Color(0xFFC9F5DC), Color(0x598FE3B8))
        false -> Triple(Color(0x1FF87171), Color(0xFFFBC7C7), Color(0x4DF87171))
        null -> Triple(Color(0x1AFFFFFF), Palette.ink, Color(0x29FFFFFF))
    }
    // A 999dp radius exceeds half of any chip's height, so both ends come out fully round.
    val shape = RoundedCornerShape(999.dp)
    Row(
        modifier = Modifier
            .clip(shape)
            .background(bg)
            .border(1.dp, border, shape)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spacer is added only with an icon, so chips without one have no leading gap.
        if (icon != null) {
            Icon(namedIcon(icon), contentDescription = null, Modifier.size(16.dp), tint = fg)
            Spacer(Modifier.width(6.dp))
        }
        Text(text, style = Type.chip.copy(color = fg))
    }
}

/**
 * FlowRow wraps children onto new lines, with 6dp gaps both across and between rows.
 */
@Composable
fun Chips(content: @Composable () -> Unit) =
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) { content() }

/**
 * The value moves linearly from -1 to 1 over durationMs and then back, so one full cycle takes
 * twice durationMs (10 s by default). The result is a State, so readers see a new value every
 * frame.
 */
@Composable
fun swing(durationMs: Int = 5000): State<Float> =
    rememberInfiniteTransition("swing")
        .animateFloat(
            -1f,
            1f,
            infiniteRepeatable(tween(durationMs, easing = LinearEasing), RepeatMode.Reverse),
            label = "swing",
        )

// ── Общие мелкие компоненты ───────────────────────────────────

@Composable
fun FactCell(label: String, value: String, modifier: Modifier = Modifier) =
    Column(modifier, Arrangement.Top, Alignment.Start) {
        Caps(label)
        Text(value, style = Type.bodyInk.copy(fontSize = 16.sp))
    }

@Composable
fun Gap(h: Int = 4) {
    Spacer(Modifier.height(h.dp))
}

@Composable
fun SectionTitle(text: String) =
    Text(text, Modifier.padding(top = 6.dp), style = Type.h2)

/**
 * The fixed 190dp size and 0.22 alpha come after the caller's modifier, so they are applied on top
 * of whatever the caller passes.
 */
@Composable
fun Art(name: String, modifier: Modifier = Modifier) =
    AssetSvg("art/$name.svg", modifier.size(190.dp).graphicsLayer { alpha = 0.22f })
