/*
 * Serializable spread with a list of position strings; omitted fields decode as unpaid with zero
 * price.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SpreadInfo(
    val title: String = "",
    val subtitle: String = "",
    val positions: List<String> = emptyList(),
    val paid: Boolean = false,
    val price: Int = 0,
    val fixedQuestion: String? = null
)
