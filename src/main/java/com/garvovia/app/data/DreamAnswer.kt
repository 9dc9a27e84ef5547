/*
 * Serializable holder of one DreamEntry, a history list, two counts and a flag; every field has a
 * default, so absent keys still decode.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable data class DreamAnswer(
    val entry: DreamEntry = DreamEntry(),
    val history: List<DreamEntry> = emptyList(),
    val left: Int = 0,
    val limit: Int = 0,
    val plus: Boolean = false,
)
