/*
 * Serializable pair of an Int and a link, both defaulted when absent.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable data class PagerLink(val n: Int = 1, val href: String = "")
