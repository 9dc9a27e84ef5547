/*
 * One month of city moon data, with themes, days, keyed advice, planet periods and optional
 * personal entries.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input with missing fields; only personal
 * defaults to null rather than empty.
 */
@Serializable
data class MoonMonth(
    val year: Int = 0,
    val month: Int = 0,
    val city: MoonCity = MoonCity(),
    val themes: List<ThemeRef> = emptyList(),
    val days: List<MoonDayInfo> = emptyList(),
    val advice: Map<String, List<Advice>> = emptyMap(),
    val plus: Boolean = false,
    val signedIn: Boolean = false,
    val hasBirth: Boolean = false,
    val personal: Map<String, MoonPersonal>? = null,
    val personalUntil: String = "",
    val personalThemes: List<ThemeRef> = emptyList(),
    val planets: List<PlanetPeriod> = emptyList(),
)
