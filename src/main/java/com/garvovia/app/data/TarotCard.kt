/*
 * Serializable card record where every field has a default, so decoding accepts input that lacks
 * any of them.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TarotCard(
    val id: String = "",
    val title: String = "",
    val image: String = "",
    val reversed: Boolean = false,
    val keys: List<String> = emptyList(),
    val meaning: String? = null,
    val advice: String? = null,
    val waite: String? = null
)
