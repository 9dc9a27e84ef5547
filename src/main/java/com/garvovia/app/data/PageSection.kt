/*
 * Serializable page block with an optional heading, paragraphs, PageLink entries and FaqItem
 * spoilers.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when keys are absent, yielding null or empty lists.
 */
@Serializable
data class PageSection(
    val h2: String? = null,
    val p: List<String> = emptyList(),
    val list: List<PageLink> = emptyList(),
    val spoilers: List<FaqItem> = emptyList()
)
