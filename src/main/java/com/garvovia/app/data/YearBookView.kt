package com.garvovia.app.data

import kotlinx.serialization.Serializable

/** Обзор Книги года. */
@Serializable
data class YearBookView(
    val id: String = "",
    val year: Int = 0,
    val number: Int = 0,
    val title: String = "",
    val card: String = "",
    val open: Boolean = false,
    val price: Int? = null,
    val demoMode: Boolean = false,
    val book: HdBook = HdBook(),
    val share: ShareInfo? = null,
    /** Общий разбор энергии года. */
    val general: YearEnergy? = null,
)
