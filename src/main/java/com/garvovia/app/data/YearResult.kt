/*
 * Serializable result for one year: its number, title, archetype, text lines, card and href, plus
 * optional share info.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so partial input decodes, and share stays null when absent.
 */
@Serializable
data class YearResult(
    val year: Int = 0,
    val number: Int = 0,
    val title: String = "",
    val archetype: String = "",
    val text: List<String> = emptyList(),
    val card: String = "",
    val href: String = "",
    val share: ShareInfo? = null,
)
