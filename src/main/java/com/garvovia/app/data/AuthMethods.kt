/*
 * Serializable set of on/off flags, one per sign-in or reset option.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input fall back to false.
 */
@Serializable
data class AuthMethods(
    val email: Boolean = false,
    val reset: Boolean = false,
    val telegram: Boolean = false,
    val vk: Boolean = false,
    val yandex: Boolean = false
)
