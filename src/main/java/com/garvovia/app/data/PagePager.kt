/*
 * Serializable pager state; page and pages default to 1, and the links list may contain null
 * entries.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PagePager(
    val page: Int = 1,
    val pages: Int = 1,
    val links: List<PagerLink?> = emptyList(),
)
