package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * The answer with the list of tool cards; empty when none arrive.
 */
@Serializable
data class ToolsAnswer(
    val tools: List<ToolCard> = emptyList()
)
