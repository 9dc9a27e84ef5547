/*
 * Serializable pair of strings q and a; absent fields decode as defaults.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FaqItem(val q: String = "", val a: String = "")
