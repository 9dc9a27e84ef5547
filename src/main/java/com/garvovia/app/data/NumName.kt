/*
 * Serializable record of a keyed, labelled number; every field defaults when missing from input.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NumName(
    val key: String = "",
    val label: String = "",
    val about: String = "",
    val number: Int = 0,
    val archetype: String = "",
    val text: String = "",
)
