/*
 * One serializable transit entry; because every field has a default, kotlinx.serialization can
 * decode it when any key is absent.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AstroTransit(
    val title: String = "",
    val text: String = "",
    val duration: String = "",
    val orb: Double = 0.0,
    val applying: Boolean = false
)
