/*
 * Models a page's content as serializable data: title, lead text, image, FAQ, navigation and
 * link lists.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PageView(
    val path: String = "",
    val h1: String = "",
    val lead: String? = null,
    val image: String? = null,
    /** The image's aspect ratio. */
    val imageRatio: Float? = null,
    val faq: List<FaqItem> = emptyList(),
    val share: ShareInfo? = null,
    val crumbs: List<PageLink> = emptyList(),
    val items: List<PageLink> = emptyList(),
    val sections: List<PageSection> = emptyList(),
    val cta: PageCta? = null,
    val related: List<PageLink> = emptyList(),
    val pager: PagePager? = null,
)
