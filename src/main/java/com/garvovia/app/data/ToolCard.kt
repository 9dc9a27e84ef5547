package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * A tool card: [id] and [title] are required; the [hook], the [text], the
 * link [href] and the category [chip] are optional.
 */
@Serializable
data class ToolCard(
    val id: String,
    val title: String,
    val hook: String = "",
    val text: String = "",
    val href: String = "",
    val chip: String? = null
)
