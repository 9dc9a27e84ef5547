/*
 * Serializable record of a day's draw: a date, a drawn flag, an optional position, past entries
 * and optional share info, each defaulted when absent.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TarotDay(
    val date: String = "",
    val drawn: Boolean = false,
    val position: TarotPosition? = null,
    val history: List<TarotDayEntry> = emptyList(),
    val share: ShareInfo? = null
)
