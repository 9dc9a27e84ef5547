package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class City(
    val id: Int = 0,
    val name: String = "",
    val region: String = "",
    val country: String = "",
    val label: String = "",
)
