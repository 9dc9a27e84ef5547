/*
 * Serializable section record: only id is required when decoding, and absent fields take their
 * defaults.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LockedSection(
    val id: String,
    val n: Int = 0,
    val title: String = "",
    val teaser: String = "",
    val buy: String? = null,
    val price: Int? = null,
)
