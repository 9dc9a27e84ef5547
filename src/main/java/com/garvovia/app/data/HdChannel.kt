/*
 * Serializable channel record; every field has a default, so decoding accepts input that lacks any
 * key.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class HdChannel(
    val id: String = "",
    val title: String = "",
    val text: String = "",
    val gates: List<Int> = emptyList(),
    val centers: List<String> = emptyList()
)
