/*
 * Serializable moon-day payload; each field falls back to null or an empty list when absent.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MoonToday(
    val day: MoonDayInfo? = null,
    val week: List<WeekDay> = emptyList(),
    val personal: MoonPersonal? = null,
    val advice: List<Advice> = emptyList(),
    val themes: List<ThemeRef> = emptyList(),
)
