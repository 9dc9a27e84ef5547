/*
 * Serializable diary entry with no date field; mood and energy default to zero, and tag defaults
 * to null.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DiaryEntry(
    val mood: Int = 0,
    val energy: Int = 0,
    val tag: String? = null,
    val note: String = ""
)
