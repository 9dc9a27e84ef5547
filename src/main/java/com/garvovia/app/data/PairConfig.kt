/*
 * Serializable prices, an OwnMatrix list and a demo flag; every field defaults when absent.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PairConfig(
    val price: Int = 0,
    val ownPrice: Int = 0,
    val own: List<OwnMatrix> = emptyList(),
    val demoMode: Boolean = false,
)
