/*
 * Serializable record whose defaults let decoding omit any of its five fields.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NumLine(
    val id: String = "",
    val title: String = "",
    val digits: String = "",
    val count: Int = 0,
    val text: String = "",
)
