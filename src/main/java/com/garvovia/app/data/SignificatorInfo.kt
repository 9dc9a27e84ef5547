/*
 * Serializable list of SuitLook entries plus a note; the defaults let absent keys decode.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SignificatorInfo(
    val looks: List<SuitLook> = emptyList(),
    val note: String = ""
)
