/*
 * Serializable avatar reference: kind defaults to empty, while id and v may be null.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AvatarRef(
    val kind: String = "",
    val id: String? = null,
    val v: Long? = null,
)
