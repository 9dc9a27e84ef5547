/*
 * Holds one serializable record of a planet's period in a sign, with its time bounds, display
 * text, progress and days left.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx decoding succeeds when a field is missing from the
 * input.
 */
@Serializable
data class PlanetPeriod(
    val type: String = "",
    val typeTitle: String = "",
    val planet: String = "",
    val planetTitle: String = "",
    val sign: String = "",
    val signTitle: String = "",
    val from: Long = 0,
    val to: Long = 0,
    val title: String = "",
    val text: String = "",
    val progress: Double = 0.0,
    val daysLeft: Int = 0,
)
