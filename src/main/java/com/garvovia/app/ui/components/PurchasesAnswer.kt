/*
 * Wraps a list of purchase records for decoding; a missing `purchases` field yields an empty list.
 */
package com.garvovia.app.ui.components

import kotlinx.serialization.Serializable

@Serializable
data class PurchasesAnswer(val purchases: List<PurchaseRecord> = emptyList())
