/*
 * Serializable data record whose defaults let kotlinx.serialization decode input missing any
 * field.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TakenCert(
    val code: String = "",
    val title: String = "",
    val only: PromoOnly? = null,
    val used: Boolean = false,
    val href: String? = null,
    val image: String = "",
    val card: String? = null,
)
