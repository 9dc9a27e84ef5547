/*
 * Serializable record of a name with at and purgeAt strings; any missing field decodes as empty.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable data class Deleted(
    val name: String = "",
    val at: String = "",
    val purgeAt: String = ""
)
