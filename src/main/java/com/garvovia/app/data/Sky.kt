/*
 * Serializable wrapper whose nullable moon is null when that key is absent.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Sky(val moon: SkyMoon? = null)
