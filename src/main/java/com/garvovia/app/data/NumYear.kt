/*
 * Serializable year entry holding a number, title, text and NumMonth list; the defaults let fields
 * absent from the input still decode.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NumYear(
    val year: Int = 0,
    val number: Int = 0,
    val title: String = "",
    val text: String = "",
    val months: List<NumMonth> = emptyList()
)
