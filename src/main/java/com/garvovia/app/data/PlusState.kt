/*
 * Serializable Plus status; since every field has a default, missing fields decode as inactive,
 * with no plan and zero counts.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PlusState(
    val active: Boolean = false,
    val until: String? = null,
    val plan: String? = null,
    val gifts: Int = 0,
    val discount: Int = 0,
)
