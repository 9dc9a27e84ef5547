/*
 * Serializable planet record where absent keys decode as empty strings and a missing fixing stays
 * null.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class HdPlanet(
    val id: String = "",
    val title: String = "",
    val personality: String = "",
    val design: String = "",
    val fixing: HdFixing? = null,
)
