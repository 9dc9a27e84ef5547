/*
 * Serializable timezone data whose fields fall back to empty strings or null.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChartBirth(
    val tzSource: String = "",
    val tz: String = "",
    val offset: String = "",
    val note: String? = null,
)
