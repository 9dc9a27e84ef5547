/*
 * Serializable week, month and year prices; fields absent from decoded input take the defaults
 * below.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PlusPrices(
    val week: Int = 150,
    val month: Int = 449,
    val year: Int = 3790,
)
