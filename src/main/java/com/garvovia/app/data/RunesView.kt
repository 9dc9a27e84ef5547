/*
 * Serializable list of runes plus an optional day rune, which is null when absent.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RunesView(
    val runes: List<Rune> = emptyList(),
    val day: Rune? = null
)
