package com.garvovia.app.data

import kotlinx.serialization.Serializable

/** An astrocartography line. */
@Serializable
data class AcgLine(
    val planet: String = "",
    val angle: String = "",
    val title: String = "",
    val lon: Double? = null,
    val points: List<List<Double>> = emptyList(),
)
