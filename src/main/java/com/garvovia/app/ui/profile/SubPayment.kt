package com.garvovia.app.ui.profile

import kotlinx.serialization.Serializable

/**
 * Элемент списка `payments` из состояния подписки: { at, amount, refunded }.
 */
@Serializable
data class SubPayment(
    val at: String = "",
    val amount: Int = 0,
    val refunded: Boolean = false,
)
