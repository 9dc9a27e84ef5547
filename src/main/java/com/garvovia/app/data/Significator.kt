/*
 * Serializable title-and-image record; the defaults let decoding succeed when either field is
 * missing.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Significator(
    val title: String = "",
    val image: String = ""
)
