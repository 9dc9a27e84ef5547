package com.garvovia.app.data

import kotlinx.serialization.Serializable

/** Houses: the system, the [cusps], the [mc] and the [planets]. */
@Serializable
data class AstroHouses(
    val system: String = "",
    val cusps: List<AstroCusp> = emptyList(),
    val mc: Titled = Titled(),
    val planets: List<AstroCard> = emptyList(),
)
