/*
 * Serializable record whose defaults let decoding fill any absent field with empty text, false,
 * zero or null.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnergyItem(
    val id: String = "",
    val title: String = "",
    val product: String = "",
    val open: Boolean = false,
    val price: Int = 0,
    val href: String = "",
    val calcId: String? = null
)
