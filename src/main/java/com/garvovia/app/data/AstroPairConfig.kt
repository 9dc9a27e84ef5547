/*
 * Serializable settings with two integer prices, a list of OwnChart entries and a demo flag, each
 * defaulting when absent.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AstroPairConfig(
    val price: Int = 0,
    val solarPrice: Int = 0,
    val own: List<OwnChart> = emptyList(),
    val demoMode: Boolean = false,
)
