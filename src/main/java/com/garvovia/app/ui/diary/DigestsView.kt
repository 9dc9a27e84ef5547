package com.garvovia.app.ui.diary

import kotlinx.serialization.Serializable

// ─────────── диджест ───────────

/** Итоги одной недели: заголовок, даты начала и конца, текст. */
@Serializable
data class Digest(
    val headline: String = "",
    val weekStart: String = "",
    val weekEnd: String = "",
    val text: String = "",
)

@Serializable
data class DigestsView(val items: List<Digest> = emptyList())
