/*
 * Holds one solar report as an immutable value that kotlinx.serialization can encode and decode;
 * only id is required, and every other field falls back to an empty or zero default.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from decoded input, and price and share stay null when
 * missing.
 */
@Serializable
data class AstroSolarReport(
    val id: String,
    val demoMode: Boolean = false,
    val name: String? = null,
    val year: Int = 0,
    val at: SolarMoment = SolarMoment(),
    val summary: AstroSummary = AstroSummary(),
    val keys: List<String> = emptyList(),
    val positions: List<AstroPosition> = emptyList(),
    val angles: List<AstroPosition> = emptyList(),
    val wheel: String = "",
    val book: HdBook = HdBook(),
    val locked: List<LockedTitle> = emptyList(),
    val price: Int? = null,
    val share: ShareInfo? = null
)
