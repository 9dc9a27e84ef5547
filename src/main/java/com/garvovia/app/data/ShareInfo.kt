/*
 * Serializable card, url and text strings, each empty when missing from input.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ShareInfo(
    val card: String = "",
    val url: String = "",
    val text: String = ""
)
