/*
 * Serializable tarot position; every field has a default, so decoding accepts input with missing
 * keys.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TarotPosition(
    val title: String = "",
    val text:  String = "",
    val card:  TarotCard = TarotCard()
)
