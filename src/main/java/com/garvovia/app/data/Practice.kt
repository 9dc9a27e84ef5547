package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Одна практика (GET /api/practices/:id): kind выбирает плеер, pattern — счёт дыхания,
 * lines — аффирмации, steps — шаги, music — фоновый звук, journal — показывать дневник.
 */
@Serializable
data class Practice(
    val id: String = "",
    val kind: String = "",
    val kindTitle: String = "",
    val minutes: Int = 0,
    val title: String = "",
    val lead: String = "",
    val steps: List<String> = emptyList(),
    val lines: List<String> = emptyList(),
    val pattern: BreathPattern? = null,
    val music: String? = null,
    val link: String? = null,
    val journal: Boolean = false,
    val caution: String? = null,
    val source: String? = null,
    val doneToday: Boolean = false,
)
