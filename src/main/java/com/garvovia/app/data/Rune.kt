/*
 * Holds one rune's data as a kotlinx-serializable value; every field has a default, so decoding
 * accepts input with missing keys.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Being a data class, copy() can change reversedNow or position while keeping all other fields.
 */
@Serializable
data class Rune(
    val n: Int = 0,
    val id: String = "",
    val name: String = "",
    val keyword: String = "",
    val strokes: List<List<Double>> = emptyList(),
    val poem: String = "",
    val meaning: String = "",
    val advice: String = "",
    val reversed: String? = null,
    val reversedAdvice: String? = null,
    val love: String? = null,
    val work: String? = null,
    val reversedNow: Boolean = false,
    val position: String? = null
)
