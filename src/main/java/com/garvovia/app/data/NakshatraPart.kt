/*
 * Serializable nakshatra part record; absent keys decode as empty text, or null for from.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NakshatraPart(
    val name: String = "",
    val from: String? = null,
    val text: String = "",
)
