package com.garvovia.app.ui.gift

import androidx.compose.runtime.MutableState
import com.garvovia.app.GarvoviaApp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * POST /api/gift/order — к переданным полям добавляются вариант, имя получателя и пожелание.
 */
internal suspend fun postGiftOrder(
    app: GarvoviaApp,
    current: GiftOption,
    toState: MutableState<String>,
    wishState: MutableState<String>,
    fields: JsonObject,
) = app.api.post(
    "/api/gift/order",
    JsonObject(fields + mapOf(
        "option" to JsonPrimitive(current.id),
        "to" to JsonPrimitive(toState.value.trim()),
        "wish" to JsonPrimitive(wishState.value.trim()),
    )),
)
