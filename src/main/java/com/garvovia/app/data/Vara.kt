/*
 * Serializable record of four text fields; any field absent when decoding becomes an empty string.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Vara(
    val day: String = "",
    val planet: String = "",
    val text: String = "",
    val colors: String = ""
)
