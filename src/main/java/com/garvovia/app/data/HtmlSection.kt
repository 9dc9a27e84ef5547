package com.garvovia.app.data

import kotlinx.serialization.Serializable

/** A section with its HTML body. */
@Serializable
data class HtmlSection(
    val id: String,
    val n: Int = 0,
    val title: String = "",
    val tier: String = "free",
    /** HTML body fragment for this section (empty if absent). */
    val html: String = "",
)
