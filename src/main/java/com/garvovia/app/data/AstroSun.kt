/*
 * Serializable sign, in and element strings, empty when absent; in needs backticks because it is a
 * Kotlin keyword.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AstroSun(
    val sign: String = "",
    val `in`: String = "",
    val element: String = ""
)
