/*
 * Immutable record of one variable's text and integer fields, encoded and decoded with
 * kotlinx.serialization.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, decoding still succeeds when a field is absent from the
 * input.
 */
@Serializable
data class HdVariable(
    val id: String = "",
    val title: String = "",
    val source: String = "",
    val about: String = "",
    val color: Int = 0,
    val tone: Int = 0,
    val orientation: String = "",
    val name: String = "",
    val text: String = "",
)
