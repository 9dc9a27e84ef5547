package com.garvovia.app.data

import kotlinx.serialization.Serializable

/** Секции АСТРОЛОГ. Все поля опциональны. */
@Serializable
data class AstroSections(
    val big3: List<AstroCard>? = null,
    val elements: AstroElements? = null,
    val transits: AstroTransits? = null,
    val planets: List<AstroCard>? = null,
    val houses: AstroHouses? = null,
    val aspects: List<AstroAspect>? = null
)
