/*
 * Immutable serializable record of a name, time flag, summary, positions and wheel text.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input with missing keys.
 */
@Serializable
data class AstroPairPerson(
    val name: String = "",
    val timeKnown: Boolean = true,
    val summary: AstroSummary = AstroSummary(),
    val positions: List<AstroPosition> = emptyList(),
    val wheel: String = "",
)
