/*
 * Serializable center record whose fields all have empty or false defaults, so decoding accepts
 * input with keys missing.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class HdCenter(
    val id: String = "",
    val title: String = "",
    val about: String = "",
    val defined: Boolean = false,
    val text: String = "",
    val gates: List<Int> = emptyList()
)
