/*
 * Plain serializable record of seven text fields, each empty unless supplied.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Defaults make every field optional when decoding.
 */
@Serializable
data class HdType(
    val title: String = "",
    val share: String = "",
    val strategy: String = "",
    val signature: String = "",
    val notSelf: String = "",
    val aura: String = "",
    val text: String = ""
)
