/*
 * Serializable bundle of an AskEntry, its history, two counts, a flag and packs; every field has a
 * default.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AskAnswer(
    val entry: AskEntry = AskEntry(),
    val history: List<AskEntry> = emptyList(),
    val left: Int = 0,
    val daily: Int = 0,
    val plus: Boolean = false,
    val packs: List<AskPack> = emptyList(),
)
