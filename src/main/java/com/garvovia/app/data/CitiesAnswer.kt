/*
 * Wraps a serializable city list, which defaults to empty when missing.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CitiesAnswer(val cities: List<City> = emptyList())
