/*
 * Three-string serializable record; any field may be omitted when decoding.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AskEntry(val q: String = "", val a: String = "", val at: String = "")
