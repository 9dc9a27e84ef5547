/*
 * Serializable summary of element and modality counts, leading values, optional sun and missing
 * names.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AstroElements(
    val total: Int = 1,
    val elements: List<AstroCount> = emptyList(),
    val modalities: List<AstroCount> = emptyList(),
    val leading: AstroLeading = AstroLeading(),
    val sun: AstroSun? = null,
    val missing: List<String> = emptyList(),
)
