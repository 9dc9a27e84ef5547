/*
 * Holds a serializable record with an id, label and open flag.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Label and open have defaults, so decoded input may omit them.
 */
@Serializable
data class OwnMatrix(
    val id: String,
    val label: String = "",
    val open: Boolean = false,
)
