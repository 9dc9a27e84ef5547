/*
 * Holds the fixed raw Compose colors and the one gradient brush that the theme and UI code read.
 * The theme file maps some of them into Material's dark scheme, and screens use the rest directly.
 * Several entries are aliases that return the same value as another entry: panel, line, ok,
 * buttonGradient, chipLine, tabText and muted. Changing the source entry therefore changes every alias.
 */
package com.garvovia.app.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Полная палитра дизайн-системы GARVOVIA.
 * Сырые Compose-цвета.
 */
object Palette {
    // ── Фоны ─────────────────────────────────────────────────────────────────
    val void = Color(0xFF090D18)
    val deep = Color(0xFF070A13)
    val card = Color(0xFF111829)
    /**
     * The high byte of each ARGB literal is alpha, so this and the other line, ghost, chip and tab
     * values are translucent layers whose final shade depends on what lies beneath.
     */
    val cardLine = Color(0x1AFFFFFF)

    val panel = card
    val panel2 = Color(0xFF18213A)
    val sheet = Color(0xFF10172A)
    val line = cardLine
    val lineStrong = Color(0x38FFFFFF)

    // ── Акцент ───────────────────────────────────────────────────────────────
    val accent = Color(0xFF5ED6C0)
    val accentHi = Color(0xFFDDF7F1)
    val accentLo = Color(0xFF3FA894)
    val ink = Color(0xFFF3F5FA)
    val ink2 = Color(0xFFA9B3C7)
    val mist = Color(0xFF7C879E)
    val muted = mist
    val textFaint = Color(0xFF5A6478)
    val amethyst = Color(0xFFB9A3F7)

    // ── Статус ───────────────────────────────────────────────────────────────
    val ok = accent
    val err = Color(0xFFFF8A8E)
    val gold = Color(0xFFF2B27A)
    val primary = Color(0xFF7193EA)

    // ── Кнопки ───────────────────────────────────────────────────────────────
    // CTA — светлый вертикальный градиент (#F3F5FA → #E4E9F2).
    val cta = Brush.verticalGradient(
        colors = listOf(Color(0xFFF3F5FA), Color(0xFFE4E9F2)),
    )
    val buttonGradient = cta
    val ghost = Color(0x14FFFFFF)
    val danger = Color(0xFFFF9A9E)
    val dangerLine = Color(0x66FF8A8E)

    // ── Чипы ─────────────────────────────────────────────────────────────────
    val chipFace = Color(0x0FFFFFFF)
    val chipLine = lineStrong
    /**
     * ChipOn uses Accent's exact RGB with a lower alpha, so a selected chip shows a see-through
     * accent tint rather than solid Accent.
     */
    val chipOn = Color(0x335ED6C0)

    // ── Поля ─────────────────────────────────────────────────────────────────
    val fieldBg = Color(0xFF0B101D)
    val fieldLine = Color(0x26FFFFFF)

    // ── Таб-бар ──────────────────────────────────────────────────────────────
    val tabBar = Color(0xFF0D1221)
    val tabText = mist
    val tabActive = Color(0x1FFFFFFF)
}
