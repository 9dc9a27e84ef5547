/*
 * Serializable article entry; lead defaults to empty, so input that omits it still decodes.
 */
package com.garvovia.app.ui.moon

import kotlinx.serialization.Serializable

@Serializable
data class BlogItem(
    val slug: String,
    val title: String,
    val lead: String = "",
    val cover: String,
    val path: String,
)
