package com.garvovia.app.data

import kotlinx.serialization.Serializable

/** Casas: sistema, [cusps] cúspides, [mc] y [planets]. */
@Serializable
data class AstroHouses(
    val system: String = "",
    val cusps: List<AstroCusp> = emptyList(),
    val mc: Titled = Titled(),
    val planets: List<AstroCard> = emptyList(),
)
