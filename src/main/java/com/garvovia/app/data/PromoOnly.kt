/*
 * Serializable scope for a promo; product is optional, and module has a default.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PromoOnly(
    val module: String = "",
    val product: String? = null,
)
