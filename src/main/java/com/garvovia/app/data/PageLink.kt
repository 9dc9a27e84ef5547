/*
 * Serializable link record; every field has a default, so decoding accepts objects missing any
 * key.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PageLink(
    val href: String = "",
    val title: String = "",
    val note: String? = null,
    val text: String? = null,
    val image: String? = null,
)
