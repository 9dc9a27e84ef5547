/*
 * Serializable pair of a NumBig life path and a NumSquare, both defaulting to newly constructed
 * instances.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NumSummary(
    val lifePath: NumBig = NumBig(),
    val square: NumSquare = NumSquare()
)
