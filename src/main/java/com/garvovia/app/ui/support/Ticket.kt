/*
 * A serializable support ticket with its messages; every property has a default, so keys missing
 * from the input decode to that default.
 */
package com.garvovia.app.ui.support

import kotlinx.serialization.Serializable

@Serializable
data class Ticket(
    val id: String = "",
    val subject: String = "",
    val status: String = "new",
    val unread: Boolean = false,
    val last: String = "",
    val updatedAt: String = "",
    val messages: List<TicketMsg> = emptyList(),
)
