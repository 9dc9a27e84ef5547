/*
 * Titled serializable record whose values stay raw JSON primitives, so numbers, strings and
 * booleans can mix.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

@Serializable
data class NumPoint(
    val title: String = "",
    val values: List<JsonPrimitive> = emptyList(),
    val note: String = "",
    val texts: List<String> = emptyList(),
)
