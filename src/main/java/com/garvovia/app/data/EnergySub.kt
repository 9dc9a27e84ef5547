/*
 * Serializable record whose absent fields decode to defaults, with trialDays falling back to 30
 * rather than zero.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnergySub(
    val until: String? = null,
    val trial: Boolean = false,
    val price: Int = 0,
    val trialDays: Int = 30,
    val demoMode: Boolean = false
)
