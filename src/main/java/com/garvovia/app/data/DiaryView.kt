/*
 * Bundles one date's diary entry, streak, week and month data, history, journal, tags and
 * questions into a single serializable value.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds even when input omits any field.
 */
@Serializable
data class DiaryView(
    val date: String = "",
    val entry: DiaryEntry? = null,
    val streak: Int = 0,
    val week: DiaryWeek = DiaryWeek(),
    val month: DiaryWeek? = null,
    val history: List<DiaryHistory> = emptyList(),
    val journal: List<JournalEntry> = emptyList(),
    val total: Int = 0,
    val tags: List<DiaryTag> = emptyList(),
    val questions: Map<String, String> = emptyMap(),
)
