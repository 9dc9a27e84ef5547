/*
 * Serializable id and label pair; both default to empty when absent.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class OwnChart(
    val id: String = "",
    val label: String = "",
)
