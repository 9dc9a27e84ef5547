package com.garvovia.app.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.garvovia.app.GarvoviaApp
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.bool
import com.garvovia.app.data.str

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Запрашиваем у сервера номер заказа (демо или настоящий), потом переходим на страницу
 * оплаты в браузере. Если сервер говорит, что уже оплачено, или не даёт ссылку на оплату,
 * обновляем сессию и закрываемся.
 */
private suspend fun paySheetPayment(
    purchase: Purchase,
    app: GarvoviaApp, context: Context, onPaid: () -> Unit,
    free: Boolean, email: MutableState<String>,
    orderId: MutableState<String?>, error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // busy is cleared in finally on every path, including the early return and exceptions other
    // than ApiError, which still propagate.
    try {
        val body = buildJsonObject {
            put("offerAccepted", true)
            // Email is sent only for a real paid order, never in demo mode or for a free one.
            if (!purchase.demoMode && !free) put("email", email.value.trim())
        }
        val resp = purchase.order(body)
        val paymentUrl = str(resp, "paymentUrl")
        // Paid, or no payment link, means there is nothing to pay: refresh the session and close.
        if (bool(resp, "paid") || paymentUrl == null) { app.session.refresh(); onPaid(); return }
        // orderId is stored before the browser opens.
        orderId.value = str(resp, "orderId")
        openInBrowser(context, paymentUrl)
    } catch (e: ApiError) {
        error.value = e.message
    } finally { busy.value = false }
}
