/*
 * Holds version info that deserializes with defaults for missing fields.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AppVersion(val code: Int = 0, val version: String = "", val url: String = "/app", val size: Long = 0)
