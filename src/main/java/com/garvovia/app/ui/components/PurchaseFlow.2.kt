/*
 * Handles a payment screen's result: parses the purchase, delivers it to the server, consumes it,
 * refreshes the session, then calls onPaid. The busy and error states belong to the caller, and
 * busy is cleared in finally on every exit.
 */
package com.garvovia.app.ui.components

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.garvovia.app.GarvoviaApp
import com.garvovia.app.data.ApiError
import com.garvovia.app.pay.Billing
import com.garvovia.app.pay.BillingError
import com.garvovia.app.pay.BillingProblem
import com.garvovia.app.pay.deliver
import com.garvovia.app.pay.redeliver

// Разбирает результат оплаты: доставляет покупку на сервер, потребляет её,
// обновляет сессию и сообщает об успешной оплате.
suspend fun purchaseFlow(
    activity: Activity,
    result: ActivityResult,
    app: GarvoviaApp,
    onPaid: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    try {
        // A null parse returns before busy is set, and finally still writes false.
        val paid = Billing.parse(activity, result.data) ?: return
        busy.value = true
        val delivered = app.api.deliver(paid)
        // If delivery fails, the purchase stays unconsumed and onPaid is not called.
        if (!delivered) {
            error.value = "Не получилось открыть покупку. Напиши нам: help@mail.example"
            return
        }
        // The purchase is consumed only after delivery succeeds.
        Billing.consume(activity, paid.token)
        app.session.refresh()
        onPaid()
    } catch (e: BillingError) {
        // Покупка уже принадлежит пользователю — доставляем её повторно.
        if (e.problem == BillingProblem.Owned) redeliver(activity, app.api)
        error.value = billingWords(e.problem)
    } catch (e: ApiError) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
