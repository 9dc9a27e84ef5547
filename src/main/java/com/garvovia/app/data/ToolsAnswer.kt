package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Respuesta con la lista de cards de herramientas; vacía si no llega ninguna.
 */
@Serializable
data class ToolsAnswer(
    val tools: List<ToolCard> = emptyList()
)
