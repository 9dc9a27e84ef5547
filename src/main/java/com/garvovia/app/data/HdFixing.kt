/*
 * Serializable pair of nullable personality and design strings, each null when absent.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class HdFixing(
    val personality: String? = null,
    val design: String? = null,
)
