/*
 * Serializable value record of five text fields, an optional house number and a retro flag.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds with absent keys and house stays null.
 */
@Serializable
data class AstroPosition(
    val id: String = "",
    val title: String = "",
    val short: String = "",
    val sign: String = "",
    val signTitle: String = "",
    val degree: String = "",
    val house: Int? = null,
    val retro: Boolean = false,
)
