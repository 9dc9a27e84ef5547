package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AcgPoint(val lon: Double = 0.0, val lat: Double = 0.0)
