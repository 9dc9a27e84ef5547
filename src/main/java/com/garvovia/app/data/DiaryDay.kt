/*
 * Serializable daily record pairing a date string with mood, energy and tag, each optional and
 * defaulting to null.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DiaryDay(
    val date: String,
    val mood: Int? = null,
    val energy: Int? = null,
    val tag: String? = null
)
