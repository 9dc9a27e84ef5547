/*
 * Holds one week of diary days, an entry count, optional mood and energy, and tag counts.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode as empty lists, zero or null.
 */
@Serializable
data class DiaryWeek(
    val days: List<DiaryDay> = emptyList(),
    val count: Int = 0,
    val mood: Double? = null,
    val energy: Double? = null,
    val tags: List<DiaryTagCount> = emptyList(),
)
