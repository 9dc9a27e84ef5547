/*
 * Serializable record tying a planet and angle to text, cities and points; every absent field
 * takes its default.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AcgThemeLine(
    val planet: String = "",
    val angle: String = "",
    val line: String = "",
    val text: String = "",
    val cities: List<String> = emptyList(),
    val points: List<AcgPoint> = emptyList(),
)
