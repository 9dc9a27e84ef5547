/*
 * Serializable number-and-title pair; defaults let input with missing fields decode without error.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class YearEnergy(
    val number: Int = 0,
    val title: String = "",
)
