/*
 * Serializable data holder for the plus view's prices, flags, plan and gift count.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when fields are absent.
 */
@Serializable
data class PlusView(
    val prices: PlusPrices = PlusPrices(),
    val discount: Int = 0,
    val demoMode: Boolean = false,
    val active: Boolean = false,
    val until: String? = null,
    val plan: String? = null,
    val gifts: Int = 0
)
