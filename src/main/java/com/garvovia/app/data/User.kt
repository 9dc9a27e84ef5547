package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Данные учётной записи пользователя: имя, провайдер входа, email и флаги
 * (emailVerified, verifyNeeded, needEmail, hasPassword, needGender, freeAccess).
 */
@Serializable
data class User(
    val name: String = "",
    val provider: String = "",
    val email: String? = null,
    val emailVerified: Boolean = false,
    val verifyNeeded: Boolean = false,
    val needEmail: Boolean = false,
    val emailPending: String? = null,
    val hasPassword: Boolean = false,
    val username: String? = null,
    val birth: Birth? = null,
    val gender: String? = null,
    val needGender: Boolean = false,
    /** Таймзона профиля. */
    val tz: String? = null,
    val tzManual: Boolean = false,
    val promo: Promo? = null,
    val certs: List<TakenCert> = emptyList(),
    val freeAccess: Boolean = false,
    val telegram: TelegramLink? = null,
    val links: Map<String, Boolean> = emptyMap(),
    val plus: PlusState? = null,
    val avatar: AvatarRef? = null,
    /** Настройки главного экрана. */
    val home: HomePrefs = HomePrefs(),
)
