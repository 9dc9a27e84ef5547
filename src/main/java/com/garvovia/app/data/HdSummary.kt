package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Plain-language chart summary. Fields default to empty when they are missing
 * from the serialized data.
 */
@Serializable
data class HdSummary(
    val type: Titled = Titled(),
    val strategy: String = "",
    val signature: String = "",
    val notSelf: String = "",
    val authority: Titled = Titled(),
    val profile: Titled = Titled(),
    val definition: Titled = Titled(),
    val cross: HdCrossBrief = HdCrossBrief(),
)
