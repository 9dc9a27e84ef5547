/*
 * Holds a leading element, its count and a modality, all defaulted.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Defaults make each field optional when decoding.
 */
@Serializable
data class AstroLeading(
    val element: String = "",
    val elementCount: Int = 0,
    val modality: String = "",
)
