/*
 * Holds a Telegram link flag and username; both default, so absent keys still decode.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TelegramLink(
    val linked: Boolean = false,
    val username: String = "",
)
