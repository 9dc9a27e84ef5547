/*
 * Serializable avatar preset with id, title and SVG text; absent fields decode as empty strings.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AvatarPreset(
    val id: String = "",
    val title: String = "",
    val svg: String = "",
)
