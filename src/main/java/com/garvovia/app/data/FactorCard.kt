package com.garvovia.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

/** A factor / picture card; every field is optional on the wire. */
@Serializable
data class FactorCard(
    val id: String = "",
    val kicker: String = "",
    val title: String = "",
    val text: String = "",
    val href: String = "",
    val num: JsonPrimitive? = null,
    // optional image variants
    val image: String? = null,
    val moon: String? = null,
    // optional rotation for the `moon` image; absent when not supplied
    val moonAngle: Double? = null,
)
