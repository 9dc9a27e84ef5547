/*
 * Serializable bundle of mood and kind lookup maps plus practice briefs; any field missing from
 * input decodes as empty.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PracticeLibrary(
    val moods: Map<String, MoodInfo> = emptyMap(),
    val kinds: Map<String, String> = emptyMap(),
    val practices: List<PracticeBrief> = emptyList(),
)
