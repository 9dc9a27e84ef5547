package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Числа — большие описания.
 */
@Serializable
data class NumBig(
    val number: Int = 0,
    val title: String = "",
    val text: String = ""
)
