/*
 * Defines the app's fixed text styles as read-only values of one object, so screens pick a style
 * by name instead of building a TextStyle. Serif styles turn on the OpenType lnum feature for
 * lining digits, while sans styles set no font features. Most styles bake in a Palette color, so
 * another color needs an override, as BodyInk does with copy.
 */
package com.garvovia.app.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Типографика. Заголовки, акцент, вердикт и крупные числа - serif с
 * цифрами `lnum`, остальной текст - sans.
 */
object Type {
    // H1 - serif 500, 27.
    val h1 = TextStyle(
        fontFamily = serif,
        fontWeight = FontWeight.Medium,
        fontSize = 27.sp,
        lineHeight = 32.sp,
        color = Palette.ink,
        fontFeatureSettings = LINING,
    )

    // H2 - serif 500, 21.
    val h2 = TextStyle(
        fontFamily = serif,
        fontWeight = FontWeight.Medium,
        fontSize = 21.sp,
        lineHeight = 26.sp,
        color = Palette.ink,
        fontFeatureSettings = LINING,
    )

    // H3 - serif 500, 17.
    val h3 = TextStyle(
        fontFamily = serif,
        fontWeight = FontWeight.Medium,
        fontSize = 17.sp,
        lineHeight = 22.sp,
        color = Palette.ink,
        fontFeatureSettings = LINING,
    )

    // Подзаголовок и заголовок карточки - тот же стиль, что и H3.
    val subtitle = h3
    val h = h3

    // Приветствие - тот же стиль, что и H1.
    val hello = h1

    /**
     * Same 16sp size as Body, but serif, with a 22sp line instead of 24sp, and in Palette.accent.
     */
    val accent = TextStyle(
        fontFamily = serif,
        fontWeight = FontWeight.Medium,
        fontSize = 16.sp,
        lineHeight = 22.sp,
        color = Palette.accent,
        fontFeatureSettings = LINING,
    )

    /**
     * Matches H3 in font, weight and size, but uses a 25sp line instead of 22sp, so wrapped lines
     * sit further apart.
     */
    val verdict = TextStyle(
        fontFamily = serif,
        fontWeight = FontWeight.Medium,
        fontSize = 17.sp,
        lineHeight = 25.sp,
        color = Palette.ink,
        fontFeatureSettings = LINING,
    )

    // Body - основной текст.
    val body = TextStyle(
        fontFamily = sans,
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
        lineHeight = 24.sp,
        color = Palette.ink2,
    )

    // Body-ink - Body в цвете Ink.
    val bodyInk = body.copy(color = Palette.ink)

    // Body-strong - Body-ink полужирным.
    val bodyStrong = bodyInk.copy(fontWeight = FontWeight.SemiBold)

    /**
     * Secondary sans text at 14sp on a 20sp line, in Palette.mist rather than Body's Ink2.
     */
    val small = TextStyle(
        fontFamily = sans,
        fontWeight = FontWeight.Normal,
        fontSize = 14.sp,
        lineHeight = 20.sp,
        color = Palette.mist,
    )

    /**
     * One step below Small: 13sp on an 18sp line, in the same Mist color.
     */
    val caption = TextStyle(
        fontFamily = sans,
        fontWeight = FontWeight.Normal,
        fontSize = 13.sp,
        lineHeight = 18.sp,
        color = Palette.mist,
    )

    // Мелкий приглушённый текст и подсказка - тот же стиль, что и Caption.
    val fineMut = caption
    val hint = caption

    /**
     * Same 14sp as Small, but Medium weight, an 18sp line and Ink2.
     */
    val label = TextStyle(
        fontFamily = sans,
        fontWeight = FontWeight.Medium,
        fontSize = 14.sp,
        lineHeight = 18.sp,
        color = Palette.ink2,
    )

    /**
     * The only style whose color is a raw Color literal rather than a Palette entry, so changing
     * the palette leaves it as it is.
     */
    val button = TextStyle(
        fontFamily = sans,
        fontWeight = FontWeight.SemiBold,
        fontSize = 16.sp,
        lineHeight = 20.sp,
        color = Color(0xFF0A0E1A),
    )

    /**
     * Button's SemiBold weight at 14sp, colored Palette.ink instead of Button's fixed literal.
     */
    val smallButton = TextStyle(
        fontFamily = sans,
        fontWeight = FontWeight.SemiBold,
        fontSize = 14.sp,
        lineHeight = 18.sp,
        color = Palette.ink,
    )

    /**
     * Same size, weight and line height as Label; only the color differs, Ink instead of Ink2.
     */
    val chip = TextStyle(
        fontFamily = sans,
        fontWeight = FontWeight.Medium,
        fontSize = 14.sp,
        lineHeight = 18.sp,
        color = Palette.ink,
    )

    // Цвет не задан - его задаёт место использования.
    val tab = TextStyle(
        fontFamily = sans,
        fontWeight = FontWeight.Medium,
        fontSize = 12.sp,
        lineHeight = 14.sp,
    )

    // Большие числа - serif, gold.
    val number = TextStyle(
        fontFamily = serif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 50.sp,
        lineHeight = 52.sp,
        color = Palette.gold,
        fontFeatureSettings = LINING,
    )
}
