/*
 * Holds one tarot reading as an immutable serializable value: spread, question, card positions,
 * summary, lock and price state, refinement links and sharing.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Only id must be present when decoding; the other properties fall back to their defaults.
 */
@Serializable
data class TarotReading(
    val id: String,
    val spread: SpreadRef = SpreadRef(),
    val question: String? = null,
    val significator: Significator? = null,
    val positions: List<TarotPosition> = emptyList(),
    val summary: List<String> = emptyList(),
    val locked: Boolean = false,
    val price: Int? = null,
    val demoMode: Boolean = false,
    val canRefine: Boolean = false,
    val refinedId: String? = null,
    val refinedFrom: String? = null,
    val share: ShareInfo? = null,
    val status: String? = null,
    val paymentRequired: Boolean = false,
)
