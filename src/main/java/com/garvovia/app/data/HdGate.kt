/*
 * Serializable gate record whose defaults let absent keys decode as zero, empty strings or an
 * empty activations list.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class HdGate(
    val gate: Int = 0,
    val title: String = "",
    val text: String = "",
    val center: String = "",
    val activations: List<HdActivation> = emptyList(),
)
