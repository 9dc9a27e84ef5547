/*
 * Serializable dated entry whose practice, title, text and href default to empty strings.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class JournalEntry(
    val date: String,
    val practice: String = "",
    val title: String = "",
    val text: String = "",
    val href: String = "",
)
