/*
 * Serializable sun, moon and asc text; absent keys decode to empty strings, and asc to null.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AstroSummary(
    val sun: String = "",
    val moon: String = "",
    val asc: String? = null
)
