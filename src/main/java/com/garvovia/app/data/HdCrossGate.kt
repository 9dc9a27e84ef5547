/*
 * Serializable gate entry whose defaults let missing fields decode as zero or empty.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class HdCrossGate(
    val gate: Int = 0,
    val role: String = "",
    val title: String = "",
    val text: String = "",
)
