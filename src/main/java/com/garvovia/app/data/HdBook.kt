/*
 * Serializable record; all fields default, and total is stored, not computed from titles or
 * chapters.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class HdBook(
    val total: Int = 0,
    val titles: List<String> = emptyList(),
    val chapters: List<HdChapter> = emptyList(),
    val pending: Boolean = false,
    val writing: Boolean = false,
)
