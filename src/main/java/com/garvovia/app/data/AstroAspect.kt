/*
 * Serializable aspect record; every field has a default, so input missing a key still decodes.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AstroAspect(
    val title: String = "",
    val orb: Double = 0.0,
    val applying: Boolean = false,
    val text: String = ""
)
