/*
 * A serializable list of tickets with a separate unread count; both fields default when absent
 * from the input.
 */
package com.garvovia.app.ui.support

import kotlinx.serialization.Serializable

@Serializable
data class TicketList(
    val tickets: List<Ticket> = emptyList(),
    val unread: Int = 0,
)
