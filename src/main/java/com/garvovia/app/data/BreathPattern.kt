package com.garvovia.app.data

import kotlinx.serialization.Serializable

/** Паттерн дыхательного упражнения. */
@Serializable
data class BreathPattern(
    val inhale: Double = 0.0,
    val inhale2: Double = 0.0,  // второй вдох (дыхание двумя вдохами)
    val hold: Double = 0.0,
    val exhale: Double = 0.0,
    val holdOut: Double = 0.0,
    val cycles: Int = 1,
)
