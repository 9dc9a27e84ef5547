package com.garvovia.app.ui.today

/**
 * Карточка дня v2: заголовок, картинка (может отсутствовать), ключи и признак reversed.
 */
internal data class DayCardV2(
    val title: String,
    val image: String?,
    val keys: String,
    val reversed: Boolean,
)
