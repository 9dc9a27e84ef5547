/*
 * Holds the fixed raw Compose colors and the one gradient brush that the theme and UI code read.
 * The theme file maps some of them into Material's dark scheme, and screens use the rest directly.
 * Several entries are aliases that return the same value as another entry: Panel, Line, Ok,
 * ButtonGradient, ChipLine and TabText. Changing the source entry therefore changes every alias.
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
    val Void = Color(0xFF090D18)
    val Deep = Color(0xFF070A13)
    val Card = Color(0xFF111829)
    /**
     * The high byte of each ARGB literal is alpha, so this and the other line, ghost, chip and tab
     * values are translucent layers whose final shade depends on what lies beneath.
     */
    val CardLine = Color(0x1AFFFFFF)

    val Panel = Card
    val Panel2 = Color(0xFF18213A)
    val Sheet = Color(0xFF10172A)
    val Line = CardLine
    val LineStrong = Color(0x38FFFFFF)

    // ── Акцент ───────────────────────────────────────────────────────────────
    val Accent = Color(0xFF5ED6C0)
    val AccentHi = Color(0xFFDDF7F1)
    val AccentLo = Color(0xFF3FA894)
    val Ink = Color(0xFFF3F5FA)
    val Ink2 = Color(0xFFA9B3C7)
    val Mist = Color(0xFF7C879E)

    // ── Статус ───────────────────────────────────────────────────────────────
    val Ok = Accent
    val Err = Color(0xFFFF8A8E)
    val Gold = Color(0xFFF2B27A)
    val Primary = Color(0xFF7193EA)

    // ── Кнопки ───────────────────────────────────────────────────────────────
    // CTA — светлый вертикальный градиент (#F3F5FA → #E4E9F2).
    val Cta = Brush.verticalGradient(
        colors = listOf(Color(0xFFF3F5FA), Color(0xFFE4E9F2)),
    )
    val ButtonGradient = Cta
    val Ghost = Color(0x14FFFFFF)
    val Danger = Color(0xFFFF9A9E)
    val DangerLine = Color(0x66FF8A8E)

    // ── Чипы ─────────────────────────────────────────────────────────────────
    val ChipFace = Color(0x0FFFFFFF)
    val ChipLine = LineStrong
    /**
     * ChipOn uses Accent's exact RGB with a lower alpha, so a selected chip shows a see-through
     * accent tint rather than solid Accent.
     */
    val ChipOn = Color(0x335ED6C0)

    // ── Поля ─────────────────────────────────────────────────────────────────
    val FieldBg = Color(0xFF0B101D)
    val FieldLine = Color(0x26FFFFFF)

    // ── Таб-бар ──────────────────────────────────────────────────────────────
    val TabBar = Color(0xFF0D1221)
    val TabText = Mist
    val TabActive = Color(0x1FFFFFFF)
}
