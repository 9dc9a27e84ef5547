/*
 * Serializable dream history with two integer counts and a flag, each field defaulted.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DreamsView(
    val history: List<DreamEntry> = emptyList(),
    val left: Int = 0,
    val limit: Int = 0,
    val plus: Boolean = false,
)
