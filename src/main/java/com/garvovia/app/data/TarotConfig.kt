/*
 * Serializable tarot settings (spreads by key, significator info and a demo flag), each with a
 * default so that fields missing from the input still decode.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TarotConfig(
    val spreads: Map<String, SpreadInfo> = emptyMap(),
    val significator: SignificatorInfo = SignificatorInfo(),
    val demoMode: Boolean = false,
    val suits: List<String> = emptyList()
)
