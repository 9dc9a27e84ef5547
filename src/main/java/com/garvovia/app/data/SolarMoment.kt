/*
 * Serializable date, time and optional tz strings; missing date and time decode blank, tz null.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SolarMoment(val date: String = "", val time: String = "", val tz: String? = null)
