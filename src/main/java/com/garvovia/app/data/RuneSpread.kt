/*
 * Serializable list of runes; input without the field decodes to an empty spread.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RuneSpread(
    val spread: List<Rune> = emptyList()
)
