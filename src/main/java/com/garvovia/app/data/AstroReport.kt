/*
 * Holds one chart report as an immutable kotlinx-serializable record that bundles positions,
 * angles, birth data, sections, locked titles and sharing details.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Decoding requires only id; every other missing property falls back to the default given here,
 * including empty lists and null for name, houseSystem, price and share.
 */
@Serializable
data class AstroReport(
    val id: String,
    val name: String? = null,
    val demoMode: Boolean = false,
    val timeKnown: Boolean = true,
    val summary: AstroSummary = AstroSummary(),
    val positions: List<AstroPosition> = emptyList(),
    val angles: List<AstroPosition> = emptyList(),
    val houseSystem: String? = null,
    val wheel: String = "",
    val birth: ChartBirth = ChartBirth(),
    val orbs: List<AstroOrb> = emptyList(),
    val sections: AstroSections = AstroSections(),
    val locked: List<LockedTitle> = emptyList(),
    val price: Int? = null,
    val book: HdBook = HdBook(),
    val share: ShareInfo? = null,
)
