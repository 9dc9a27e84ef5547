/*
 * Holds one serializable highlight record whose defaults let absent fields decode.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Highlight(
    val key: String = "",
    val label: String = "",
    val n: Int = 0,
    val title: String = "",
    val archetype: String = ""
)
