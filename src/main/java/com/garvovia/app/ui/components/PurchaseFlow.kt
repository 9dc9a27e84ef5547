/*
 * Runs one purchase attempt by posting an order and picking a payment route from the returned
 * JSON. The Huawei route launches the supplied launcher and leaves the outcome to its result
 * callback, while the other routes open a browser or refresh the session. The busy flag is cleared
 * on every exit.
 *
 * Handles a payment screen's result: parses the purchase, delivers it to the server, consumes it,
 * refreshes the session, then calls onPaid. The busy and error states belong to the caller, and
 * busy is cleared in finally on every exit.
 */
package com.garvovia.app.ui.components

import android.app.Activity
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import com.garvovia.app.GarvoviaApp
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.bool
import com.garvovia.app.data.str
import com.garvovia.app.pay.Billing
import com.garvovia.app.pay.BillingError
import com.garvovia.app.pay.BillingProblem
import com.garvovia.app.pay.deliver
import com.garvovia.app.pay.redeliver
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put


// Creates an order with the service. A Huawei order is handed to the platform's payment screen;
// otherwise an unpaid order with a payment link is opened in the browser, and anything else
// refreshes the session and reports the purchase as paid.
internal suspend fun runPurchase(
    purchase: Purchase,
    context: Context,
    huawei: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    app: GarvoviaApp,
    onPaid: () -> Unit,
    free: Boolean,
    email: String,
    setHuaweiSignIn: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setOrderId: (String?) -> Unit,
    setBusy: (Boolean) -> Unit,
) {
    try {
        val order =
            purchase.order(
                buildJsonObject {
                    put("offerAccepted", true)
                    // Email is sent only for real, non-free purchases, trimmed of surrounding
                    // whitespace.
                    if (!purchase.demoMode && !free) put("email", email.trim())
                },
            )

        val webLink = str(order, "paymentUrl")
        // The safe cast gives null when the `huawei` key is missing or is not an object, which
        // rules out platform billing.
        val purchaseSheet = order["huawei"] as? JsonObject
        // Without an activity, even an order carrying Huawei data falls through to the
        // browser-or-paid check below.
        val screen = context.findActivity()
        if (purchaseSheet != null && screen != null) {
            try {
                // A missing `productId` or `orderId` is passed as an empty string.
                val (launch, spinsHms) =
                    Billing.intentFor(
                        screen,
                        str(purchaseSheet, "productId") ?: "",
                        str(order, "orderId") ?: "",
                    )
                setHuaweiSignIn(spinsHms)
                huawei.launch(
                    IntentSenderRequest.Builder(launch).build(),
                )
            } catch (failed: BillingError) {
                // An already owned product is delivered again before the error is shown.
                if (failed.problem == BillingProblem.Owned) {
                    redeliver(screen, app.api)
                }
                setError(billingWords(failed.problem))
            }
            // Returning here keeps the browser and paid branches from also running; `finally`
            // still clears the busy flag.
            return
        }

        // For example, `paid` false with a `paymentUrl` opens the browser, while `paid` true or no
        // link refreshes the session and reports success.
        if (!bool(order, "paid") && webLink != null) {
            // The order id is stored before control leaves the app for the browser.
            setOrderId(str(order, "orderId"))
            openInBrowser(context, webLink)
        } else {
            app.session.refresh()
            onPaid()
        }
    } catch (failed: ApiError) {
        // Only ApiError is caught here; BillingError is already handled inside the Huawei branch.
        setError(failed.message)
    } finally {
        setBusy(false)
    }
}

// Разбирает результат оплаты: доставляет покупку на сервер, потребляет её,
// обновляет сессию и сообщает об успешной оплате.
suspend fun purchaseFlow(
    activity: Activity,
    result: ActivityResult,
    app: GarvoviaApp,
    onPaid: () -> Unit,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
) {
    try {
        // A null parse returns before busy is set, and finally still writes false.
        val paid = Billing.parse(activity, result.data) ?: return
        setBusy(true)
        val delivered = deliver(app.api, paid)
        // If delivery fails, the purchase stays unconsumed and onPaid is not called.
        if (!delivered) {
            setError("Не получилось открыть покупку. Напиши нам: help@mail.example")
            return
        }
        // The purchase is consumed only after delivery succeeds.
        Billing.consume(activity, paid.token)
        app.session.refresh()
        onPaid()
    } catch (e: BillingError) {
        // Покупка уже принадлежит пользователю — доставляем её повторно.
        if (e.problem == BillingProblem.Owned) redeliver(activity, app.api)
        setError(billingWords(e.problem))
    } catch (e: ApiError) {
        setError(e.message)
    } finally {
        setBusy(false)
    }
}
