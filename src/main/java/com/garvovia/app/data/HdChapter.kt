/*
 * Serializable chapter record; any field missing from the input decodes to its default value.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class HdChapter(
    val n: Int = 0,
    val id: String = "",
    val title: String = "",
    val text: String = "",
    val cut: Boolean = false,
)
