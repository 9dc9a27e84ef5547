/*
 * Serializable pair of optional from and to strings, each null when missing.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MoonVoid(
    val from: String? = null,
    val to: String? = null,
)
