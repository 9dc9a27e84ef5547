package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Текстовый отчёт с отметкой времени.
 */
@Serializable
data class LifeReport(
    val text: String = "",
    val at: String = "",
)
