/*
 * Describes one pair report as plain data, with no behaviour of its own, meant to be encoded and
 * decoded by kotlinx.serialization.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Every property except id has a default, so decoding can omit the others; price and share stay
 * null when absent.
 */
@Serializable
data class AstroPairReport(
    val id: String,
    val demoMode: Boolean = false,
    val names: List<String> = emptyList(),
    val people: List<AstroPairPerson> = emptyList(),
    val aspects: List<AstroAspectNote> = emptyList(),
    val book: HdBook = HdBook(),
    val locked: List<LockedTitle> = emptyList(),
    val price: Int? = null,
    val share: ShareInfo? = null
)
