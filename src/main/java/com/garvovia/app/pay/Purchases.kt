/*
 * Posts a purchase to the payment endpoint as JSON and returns true only when str(response,
 * "status") equals paid; redeliver does nothing.
 */
package com.garvovia.app.pay

import android.app.Activity
import com.garvovia.app.data.Api
import com.garvovia.app.data.str
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Отправить покупку на сервер; true, если сервер ответил статусом «paid». */
suspend fun deliver(api: Api, p: Purchased): Boolean {
    val body = buildJsonObject {
        put("data", p.data); put("signature", p.signature)
        // A null algorithm leaves the key out instead of sending JSON null.
        p.algorithm?.let { put("algorithm", it) }
    }
    return str(api.post("/api/payment/huawei", body), "status") == "paid"
}

@Suppress("UNUSED_PARAMETER")
suspend fun redeliver(activity: Activity, api: Api) = Unit
