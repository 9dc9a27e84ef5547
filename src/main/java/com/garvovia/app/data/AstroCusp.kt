/*
 * Serializable house cusp record; every field has a default, so absent keys still decode.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AstroCusp(
    val house: Int = 0,
    val title: String = "",
    val signTitle: String = "",
    val degree: String = "",
)
