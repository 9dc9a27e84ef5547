/*
 * Builds the app's Compose theme. It loads font families from bundled resources, maps Palette
 * colors into a Material 3 dark scheme and overrides LocalDensity around all content.
 * GarvoviaTheme sets MaterialTheme and then runs FitScreen inside it, so every composable under
 * the theme sees both the Material values and the adjusted density.
 */
package com.garvovia.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import com.garvovia.app.R

/** Заголовки — Unbounded. */
val serif = FontFamily(
    Font(R.font.unbounded_medium, FontWeight.Medium),
    Font(R.font.unbounded_semibold, FontWeight.SemiBold),
    Font(R.font.unbounded_semibold, FontWeight.Bold),
)
/**
 * Like Serif, where Bold reuses the semibold file, the weights here share resources, so W500 and
 * W600 load the same file.
 */
val Cormorant = FontFamily(
    Font(R.font.cormorant, FontWeight.W500),
    Font(R.font.cormorant, FontWeight.W600),
    Font(R.font.cormorant_italic, FontWeight.W500, FontStyle.Italic),
    Font(R.font.cormorant_italic, FontWeight.W600, FontStyle.Italic),
)
/** Основной текст — Golos. */
val sans = FontFamily(
    Font(R.font.golos, FontWeight.W400),
    Font(R.font.golos, FontWeight.W500),
    Font(R.font.golos, FontWeight.W600),
)

private val Scheme = darkColorScheme(
    primary = Palette.accent,
    onPrimary = Palette.deep,
    secondary = Palette.primary,
    background = Palette.void,
    onBackground = Palette.ink,
    surface = Palette.sheet,
    onSurface = Palette.ink,
    surfaceVariant = Palette.panel2,
    onSurfaceVariant = Palette.ink2,
    error = Palette.err,
    outline = Palette.line,
)

/**
 * Only bodyLarge, bodyMedium and labelLarge are set from Type; every other text slot keeps
 * Material 3's default style.
 */
private val Typo = Typography(
    bodyLarge = Type.body,
    bodyMedium = Type.body,
    labelLarge = Type.button,
)

/** Ширина эталонного макета в dp; на более узких экранах интерфейс уменьшается пропорционально. */
private const val DESIGN_WIDTH_DP = 384f

/** OpenType-тег цифр одной высоты. */
internal const val LINING = "lnum"

/** Потолок системного масштаба шрифта. */
private const val MAX_FONT_SCALE = 1.15f

/**
 * Масштабирует весь интерфейс (все dp и sp) на экранах уже [DESIGN_WIDTH_DP]
 * и ограничивает масштаб шрифта значением [MAX_FONT_SCALE].
 */
@Composable
private fun FitScreen(content: @Composable () -> Unit) {
    val base = LocalDensity.current
    val config = LocalConfiguration.current
    // Только уменьшение: на экранах шире макета масштаб остаётся 1.
    val scale = if (config.screenWidthDp > 0 && config.screenWidthDp < DESIGN_WIDTH_DP)
        config.screenWidthDp.toFloat() / DESIGN_WIDTH_DP else 1f
    // With a 360 dp wide screen, scale = 360 / 384 = 0.9375, so every dp and sp shrinks by that
    // factor, and a width of 0 leaves scale at 1. The font scale is capped separately, so a system
    // value of 1.3 becomes 1.15 while 1.0 stays unchanged.
    val fitted = Density(base.density * scale, base.fontScale.coerceAtMost(MAX_FONT_SCALE))
    // The override reaches only composables inside content, which is why GarvoviaTheme wraps the
    // whole tree in FitScreen.
    CompositionLocalProvider(LocalDensity provides fitted) { content() }
}

@Composable
fun GarvoviaTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Scheme, typography = Typo) { FitScreen(content) }
}
