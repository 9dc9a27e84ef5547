/*
 * Serializable record of dream text, its answer and an at string; all three default to empty.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable data class DreamEntry(
    val text: String = "",
    val answer: String = "",
    val at: String = "",
)
