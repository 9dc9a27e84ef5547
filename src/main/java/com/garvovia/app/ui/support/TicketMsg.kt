/*
 * Serializable message record for kotlinx.serialization, with every field defaulted.
 */
package com.garvovia.app.ui.support

import kotlinx.serialization.Serializable

/**
 * Absent keys decode to defaults, so an empty object yields from "user".
 */
@Serializable data class TicketMsg(val from: String = "user", val text: String = "", val at: String = "")
