/*
 * Wraps one Ticket under a ticket key for serialization.
 */
package com.garvovia.app.ui.support

import kotlinx.serialization.Serializable

/**
 * A missing ticket key decodes as a default Ticket().
 */
@Serializable data class TicketOne(val ticket: Ticket = Ticket())
