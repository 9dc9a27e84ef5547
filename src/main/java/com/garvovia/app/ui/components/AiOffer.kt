/*
 * Holds one offer as a serializable data class whose defaults let decoding succeed when any field
 * is missing.
 */
package com.garvovia.app.ui.components

import kotlinx.serialization.Serializable

/**
 * A missing string decodes as empty, a missing number as 0, a missing flag as false.
 */
@Serializable
internal data class AiOffer(
    val title: String = "",
    val text: String = "",
    val price: Int = 0,
    val size: Int = 0,
    val signIn: Boolean = false,
    val order: String = "",
    val demoMode: Boolean = false
)
