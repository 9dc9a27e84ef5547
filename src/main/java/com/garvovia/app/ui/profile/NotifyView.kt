package com.garvovia.app.ui.profile

import kotlinx.serialization.Serializable

// Every field has a default, so keys missing from the input fall back to it.
@Serializable
data class NotifyView(
    val connected: Boolean = false,
    val linked: Boolean = false,
    val canLink: Boolean = false,
    val blocked: Boolean = false,
    val enabled: Boolean = true,
    val types: List<NotifyType> = emptyList(),
    val quiet: NotifyQuiet = NotifyQuiet(),
    val app: NotifyApp = NotifyApp(),
    val newsEmail: NotifyNewsEmail = NotifyNewsEmail(),
)
