/*
 * Serializable completion counters; each defaults to zero when its field is absent.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PracticeDone(
    val total: Int = 0,
    val today: Int = 0,
    val streak: Int = 0
)
