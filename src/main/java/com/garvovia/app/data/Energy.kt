/*
 * Holds one energy payload for kotlinx.serialization; every property has a default, so fields
 * missing from the input decode as empty, false or null.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Only reason and sub can be null; the lists default to empty rather than null.
 */
@Serializable
data class Energy(
    val locked: Boolean = false,
    val reason: String? = null,
    val date: String = "",
    val title: String = "",
    val text: List<String> = emptyList(),
    val cards: List<FactorCard> = emptyList(),
    val items: List<EnergyItem> = emptyList(),
    val needBirth: Boolean = false,
    val pending: Boolean = false,
    val sub: EnergySub? = null,
)
