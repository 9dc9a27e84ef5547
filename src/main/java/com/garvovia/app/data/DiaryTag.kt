/*
 * Pairs a tag id with its title for kotlinx.serialization; both fields must be present when
 * decoding.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DiaryTag(
    val id: String,
    val title: String
)
