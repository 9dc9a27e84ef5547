/*
 * Serializable sign entry whose from value stays null when the input leaves it out.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MoonSign(
    val sign: String = "",
    val title: String = "",
    val from: String? = null
)
