package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Ежедневная практика. Все поля необязательны: date по умолчанию пустая строка, остальные — null.
 */
@Serializable
data class PracticeToday(
    val date: String = "",
    val day: PracticeBrief? = null,
    val personal: PracticeBrief? = null,
    val done: PracticeDone? = null,
    val hd: PracticePick? = null,
    val mood: PracticePick? = null
)
