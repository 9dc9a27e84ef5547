/*
 * Serializable value record pairing an id with lines and text.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Every field defaults to empty, so keys missing from the input decode as empty.
 */
@Serializable
data class HdProfile(
    val id: String = "",
    val lines: List<String> = emptyList(),
    val text: String = ""
)
