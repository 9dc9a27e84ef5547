package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Вью Матрицы Судьбы — обёртка над SVG с узлами [nodes].
 */
@Serializable
data class MatrixView(
    val svg: String = "",
    val nodes: Map<String, MatrixNode> = emptyMap(),
    val ringOpen: Boolean = true,
    val ringChip: String? = null,
)
