/*
 * Holds one serializable account entry; every field defaults to an empty string, so absent keys
 * still decode.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AccountItem(
    val tool: String = "",
    val href: String = "",
    val title: String = "",
    val note: String = "",
    val createdAt: String = "",
)
