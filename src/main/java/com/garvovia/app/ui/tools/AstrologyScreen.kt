package com.garvovia.app.ui.tools

import androidx.compose.ui.graphics.Color
import java.util.Locale

/**
 * Keys match exactly in lowercase, so any other spelling or element returns null.
 */
private val ELEMENT_COLORS = mapOf(
    "fire" to Color(0xFFE5484D),
    "earth" to Color(0xFF5FBF7F),
    "air" to Color(0xFFF2C94C),
    "water" to Color(0xFF60A5FA),
)

// Formats an orb value with two decimal places, independent of the device locale.
private fun orb(x: Double): String = String.format(Locale.US, "%.2f", x)
