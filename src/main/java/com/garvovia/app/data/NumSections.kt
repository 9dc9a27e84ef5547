/*
 * Groups five optional serializable sections; any section absent from decoded input stays null.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NumSections(
    val lifepath: NumBig? = null,
    val square: NumSquare? = null,
    val lines: List<NumLine>? = null,
    val name: List<NumName>? = null,
    val year: NumYear? = null
)
