package com.garvovia.app.ui.profile

import kotlinx.serialization.Serializable

/**
 * Состояние подписки. Все поля с умолчаниями, чтобы разбор не падал,
 * если какое-то поле отсутствует в ответе.
 */
@Serializable
data class SubState(
    val state: String = "",
    val until: String? = null,
    val trial: Boolean = false,
    val price: Int = 0,
    /** Сколько дней длится пробный период. */
    val trialDays: Int = 30,
    val demoMode: Boolean = false,
    val left: List<String> = emptyList(),
    val payments: List<SubPayment> = emptyList(),
)
