/*
 * Serializable id and title pair; both fields have defaults, so decoding accepts either key
 * missing.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LockedTitle(
    val id: String = "",
    val title: String = "",
)
