/*
 * Serializable aspect note with a nature string in place of the applying flag; all fields default.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AstroAspectNote(
    val title: String = "",
    val nature: String = "",
    val orb: Double = 0.0,
    val text: String = ""
)
