/*
 * Serializable titled count; absent keys decode to empty strings and a zero count.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AstroCount(
    val id: String = "",
    val title: String = "",
    val count: Int = 0,
    val about: String = ""
)
