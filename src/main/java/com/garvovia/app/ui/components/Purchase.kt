/*
 * Holds one purchase offer's texts, price and flags. order is a suspending function that takes and
 * returns a JsonObject.
 */
package com.garvovia.app.ui.components

import kotlinx.serialization.json.JsonObject

class Purchase(
    val title: String,
    val price: Int,
    val button: String = "Оплатить",
    val lead: String? = null,
    val note: String? = null,
    val demoMode: Boolean = false,
    val reading: Boolean = true,
    val module: String? = null,
    val product: String? = null,
    val order: suspend (JsonObject) -> JsonObject,
)
