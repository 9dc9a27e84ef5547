/*
 * Holds moon sign and phase details as a serializable record whose defaults let missing fields
 * decode.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Only angle is nullable, so an absent angle stays null rather than zero like lit.
 */
@Serializable
data class SkyMoon(
    val sign: String = "",
    val signTitle: String = "",
    val text: String = "",
    val phase: String = "",
    val phaseTitle: String = "",
    val phaseText: String = "",
    val lit: Int = 0,
    val angle: Double? = null
)
