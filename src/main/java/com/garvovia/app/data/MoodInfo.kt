package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Расшифровки настроений.
 */
@Serializable
data class MoodInfo(
    val title: String = "",
    val text: String = ""
)
