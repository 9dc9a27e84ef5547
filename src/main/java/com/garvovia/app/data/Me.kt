package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Авторизация + фича-флаги + аккаунтные айтемы.
 */
@Serializable
data class Me(
    val user: User? = null,
    val deleted: Deleted? = null,
    val auth: AuthMethods = AuthMethods(),
    val captcha: Boolean = false,
    val ai: Boolean = false,
    /** Массив id включённых фич. */
    val features: List<String> = emptyList(),
    val canLinkTelegram: Boolean = false,
    /** Могут ли привязывать ещё методы. */
    val canLink: Map<String, Boolean> = emptyMap(),
    val items: List<AccountItem> = emptyList(),
    val itemsTotal: Int = 0,
    val demo: Boolean = false,
) {
    // Включена ли фича с данным id.
    fun isOn(feature: String): Boolean = feature in features
}
