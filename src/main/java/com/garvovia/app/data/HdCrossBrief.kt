package com.garvovia.app.data

import kotlinx.serialization.Serializable

// A cross context expressed as a title plus the gates it compounds.
@Serializable
data class HdCrossBrief(
    val title: String = "",
    val gates: List<Int> = emptyList(),
)
