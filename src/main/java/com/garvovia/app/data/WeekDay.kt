/*
 * Serializable record whose absent fields decode as an empty string, zero angle, or false.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WeekDay(
    val date: String = "",
    val phase: String = "",
    val angle: Double = 0.0,
    val star: Boolean = false
)
