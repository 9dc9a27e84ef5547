/*
 * Serializable gift option with an integer price; defaults fill any keys absent from input.
 */
package com.garvovia.app.ui.gift

import kotlinx.serialization.Serializable

@Serializable
data class GiftOption(
    val id: String = "",
    val title: String = "",
    val price: Int = 0,
    val image: String = "",
    val pic: String = "",
)
