/*
 * Serializable birth record: name and date strings plus optional time, city, UTC offset and
 * gender.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input with any key absent.
 */
@Serializable
data class Birth(
    val name: String = "",
    val birthDate: String = "",
    val birthTime: String? = null,
    val timeUnknown: Boolean = false,
    val city: City? = null,
    val utcOffset: Double? = null,
    val gender: String? = null,
)
