package com.garvovia.app.data

import kotlinx.serialization.Serializable

/** Один узел Матрицы Судьбы. */
@Serializable
data class MatrixNode(
    val n: Int = 0,
    val title: String = "",
    val archetype: String = "",
    val label: String = "",
)
