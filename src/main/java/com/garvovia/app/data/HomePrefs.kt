package com.garvovia.app.data

import kotlinx.serialization.Serializable

/** The user's home page customisation. */

@Serializable
data class HomePrefs(
    val hideHero: Boolean = false,
    val hideYear: Boolean = false
)
