/*
 * Describes a serializable record whose properties all have defaults, so input that leaves out
 * keys still decodes.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MoonPersonal(
    val house: Int = 1,
    val sphere: Sphere = Sphere(),
    val focus: String = "",
    val text: List<String> = emptyList(),
    val energy: Int = 3,
    val themes: Map<String, Boolean> = emptyMap(),
    val avoid: List<String> = emptyList()
)
