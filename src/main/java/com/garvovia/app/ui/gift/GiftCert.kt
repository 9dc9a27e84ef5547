/*
 * Serializable gift certificate record; every field has a default, so decoding succeeds when keys
 * are absent.
 */
package com.garvovia.app.ui.gift

import kotlinx.serialization.Serializable

@Serializable
data class GiftCert(
    val id: String = "",
    val code: String = "",
    val title: String = "",
    val to: String? = null,
    val used: Boolean = false,
    val image: String = "",
    val card: String = "",
)
