/*
 * Serializable record of one date's text and a nullable updatedAt string.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class JournalDay(
    val date: String,
    val text: String = "",
    val updatedAt: String? = null,
)
