/*
 * Serializable promo data; decoding needs only code, since every other field has a default.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Promo(
    val code: String,
    val discount: Int = 0,
    val only: PromoOnly? = null,           // {module, product?}
    val title: String? = null,
    val target: String? = null,
)
