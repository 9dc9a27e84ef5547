/*
 * Serializable record needing only tier; every other field takes its default when missing from
 * decoded input.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Offer(
    val tier: String,
    val title: String = "",
    val price: Int = 0,
    val features: List<String> = emptyList(),
    val best: Boolean = false,
    val note: String? = null,
)
