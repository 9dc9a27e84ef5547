/*
 * Carries one day's lunar reading as a plain serializable value: phase and illumination, zodiac
 * sign, void periods, tithi, lunar day, nakshatra, vara, guidance text and an optional ritual.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any field:
 * strings become empty, lists and maps empty, numbers zero, waxing true, and moonrise, sunrise,
 * voidNote and ritual null.
 */
@Serializable
data class MoonDayInfo(
    val date: String = "",
    val phase: String = "",
    val phaseTitle: String = "",
    val phaseText: String = "",
    val angle: Double = 0.0,
    val lit: Int = 0,
    val waxing: Boolean = true,
    val sign: String = "",
    val signTitle: String = "",
    val signText: String = "",
    val signs: List<MoonSign> = emptyList(),
    val moonrise: String? = null,
    val sunrise: String? = null,
    val voids: List<MoonVoid> = emptyList(),
    val voidNote: String? = null,
    val tithi: Int = 0,
    val ekadashi: Boolean = false,
    val events: List<MoonEvent> = emptyList(),
    val themes: Map<String, String> = emptyMap(),
    val lunarDay: Int = 0,
    val lunarName: String = "",
    val lunarTitle: String = "",
    val lunarGroup: String = "",
    val lunarDays: List<LunarDayPart> = emptyList(),
    val nakshatra: Nakshatra = Nakshatra(),
    val nakshatras: List<NakshatraPart> = emptyList(),
    val vara: Vara = Vara(),
    val text: String = "",
    val avoid: List<String> = emptyList(),
    val affirmation: String = "",
    val ritual: Ritual? = null
)
