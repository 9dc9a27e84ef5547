package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Состояние экрана ask.
 */
@Serializable
data class AskView(
    val history: List<AskEntry> = emptyList(),
    val left: Int = 0,
    val daily: Int = 0,
    val plus: Boolean = false,
    val needBirth: Boolean = false,
    val noTime: Boolean = false,
    val balance: Int = 0,
    val packs: List<AskPack> = emptyList(),
    val demoMode: Boolean = false,
)
