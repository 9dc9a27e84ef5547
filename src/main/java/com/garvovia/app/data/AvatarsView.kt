/*
 * Serializable wrapper for the avatar preset list; a missing list decodes as empty.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AvatarsView(
    val avatars: List<AvatarPreset> = emptyList(),
)
