/*
 * Serializable id, title and text record; any missing key decodes to its default.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Titled(
    val id: String = "",
    val title: String = "",
    val text: String = "",
    // Only a Human Design type carries its aura picture path.
    val aura: String? = null,
)
