/*
 * Serializable nakshatra record; every field defaults to empty, so absent JSON keys still decode.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Nakshatra(
    val name: String = "",
    val nature: String = "",
    val ruler: String = "",
    val text: String = "",
)
