/*
 * Serializable month record; absent fields decode to their defaults, with month defaulting to 1.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NumMonth(
    val year: Int = 0,
    val month: Int = 1,
    val number: Int = 0,
    val text: String = "",
)
