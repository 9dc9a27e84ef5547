/*
 * Serializable cross record; absent fields decode to empty strings or an empty gate list.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class HdCross(
    val title: String = "",
    val angle: String = "",
    val text: String = "",
    val gates: List<HdCrossGate> = emptyList(),
)
