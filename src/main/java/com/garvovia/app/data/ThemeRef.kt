/*
 * Serializable id and title pair; defaults let decoding succeed when either key is missing.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ThemeRef(
    val id: String = "",
    val title: String = "",
)
