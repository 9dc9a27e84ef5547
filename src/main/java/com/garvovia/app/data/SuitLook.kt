/*
 * Serializable pairing of a suit string with text; text may be omitted when decoding.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SuitLook(
    val suit: String,
    val text: String = ""
)
