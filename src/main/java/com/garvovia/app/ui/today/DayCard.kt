package com.garvovia.app.ui.today

/** Карточка дня: заголовок, картинка (может отсутствовать), заметка. */
private data class DayCard(val title: String, val image: String?, val note: String)
