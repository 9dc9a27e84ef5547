/*
 * Serializable card record; its defaults let decoding skip absent keys, leaving dignity and retro
 * null.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AstroCard(
    val id: String = "",
    val title: String = "",
    val about: String = "",
    val text: String = "",
    val dignity: String? = null,
    val retro: String? = null
)
