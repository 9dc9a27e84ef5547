package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Una card de herramienta: [id] y [title] obligatorios; el gancho [hook],
 * el [text], el enlace [href] y el [chip] de categoría son opcionales.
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
