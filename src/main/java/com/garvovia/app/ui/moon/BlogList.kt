/*
 * Serializable wrapper for BlogItem entries; articles defaults to an empty list when input omits
 * it.
 */
package com.garvovia.app.ui.moon

import kotlinx.serialization.Serializable

@Serializable
data class BlogList(val articles: List<BlogItem> = emptyList())
