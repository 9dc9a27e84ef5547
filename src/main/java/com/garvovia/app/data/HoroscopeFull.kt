/*
 * The day's horoscope from /api/moon/horoscope: paragraphs, the day's focus and a picture. An empty
 * text list means there is no horoscope for this user (no Plus or no birth date).
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class HoroscopeFull(
    val text: List<String> = emptyList(),
    val focus: String? = null,
    val image: String? = null,
)
