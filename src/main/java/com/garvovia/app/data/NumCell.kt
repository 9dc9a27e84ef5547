package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Ячейка с цифрой; [digit] обязателен при десериализации.
 */
@Serializable
data class NumCell(
    val digit: Int,
    val title: String = "",
    val count: Int = 0,
    val text: String = ""
)
