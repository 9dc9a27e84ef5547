/*
 * Serializable working numbers and cells, each defaulting to empty when absent.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NumSquare(
    val working: List<Int> = emptyList(),
    val cells: List<NumCell> = emptyList()
)
