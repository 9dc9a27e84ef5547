/*
 * Serializable record whose defaults let absent keys decode; only fixing may be null.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class HdActivation(
    val side: String = "",
    val planet: String = "",
    val line: Int = 0,
    val fixing: String? = null,
)
