/*
 * One dated diary entry for kotlinx.serialization; absent fields decode as zero mood and energy,
 * no tag and an empty note.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DiaryHistory(
    val date: String,
    val mood: Int = 0,
    val energy: Int = 0,
    val tag: String? = null,
    val tagTitle: String? = null,
    val note: String = ""
)
