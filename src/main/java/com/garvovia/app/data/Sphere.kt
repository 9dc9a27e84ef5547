/*
 * Serializable short label and title pair; any absent field decodes with its empty default.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Sphere(
    val short: String = "",
    val title: String = ""
)
