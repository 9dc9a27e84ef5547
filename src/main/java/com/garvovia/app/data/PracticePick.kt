/*
 * Serializable pick of practice briefs with title and text; a missing type decodes as null, other
 * missing fields as empty.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PracticePick(
    val type: String? = null,
    val title: String = "",
    val text: String = "",
    val practices: List<PracticeBrief> = emptyList(),
)
