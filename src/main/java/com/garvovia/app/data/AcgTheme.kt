package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AcgTheme(
    val id: String = "",
    val title: String = "",
    val lines: List<AcgThemeLine> = emptyList(),
    val cities: List<AcgCity> = emptyList(),
)

@Serializable
data class AcgCity(val name: String = "", val distanceKm: Int = 0, val sign: String = "")
