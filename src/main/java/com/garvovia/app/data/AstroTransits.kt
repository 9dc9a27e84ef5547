/*
 * Bundles a SkyNow value with a list of transit entries; both have defaults, so an empty object
 * still decodes.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AstroTransits(
    val sky: SkyNow = SkyNow(),
    val items: List<AstroTransit> = emptyList()
)
