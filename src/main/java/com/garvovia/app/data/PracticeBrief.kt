/*
 * Serializable practice summary; every property has a default, so decoding tolerates absent
 * fields.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PracticeBrief(
    val id: String = "",
    val kind: String = "",
    val kindTitle: String = "",
    val title: String = "",
    val minutes: Int = 0,
    val lead: String = "",
    val hdTypes: List<String>? = null
)
