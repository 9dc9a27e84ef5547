/*
 * Serializable record of an id, title and two decimal values, each defaulting when absent.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AstroOrb(val id: String = "", val title: String = "", val orb: Double = 0.0, val lum: Double = 0.0)
