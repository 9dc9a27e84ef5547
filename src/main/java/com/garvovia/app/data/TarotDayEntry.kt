/*
 * Serializable record pairing a date string with one tarot position for that day.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TarotDayEntry(
    val date: String,
    val position: TarotPosition
)
