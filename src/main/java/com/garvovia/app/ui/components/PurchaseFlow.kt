/*
 * Runs one purchase attempt by posting an order and picking a payment route from the returned
 * JSON. The Huawei route launches the supplied launcher and leaves the outcome to its result
 * callback, while the other routes open a browser or refresh the session. The busy flag is cleared
 * on every exit.
 */
package com.garvovia.app.ui.components

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState
import com.garvovia.app.GarvoviaApp
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.bool
import com.garvovia.app.data.str
import com.garvovia.app.pay.Billing
import com.garvovia.app.pay.BillingError
import com.garvovia.app.pay.BillingProblem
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
    emailState: MutableState<String>,
    huaweiSignInState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    orderIdState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    try {
        val order =
            purchase.order(
                buildJsonObject {
                    put("offerAccepted", true)
                    // Email is sent only for real, non-free purchases, trimmed of surrounding
                    // whitespace.
                    if (!purchase.demoMode && !free) put("email", emailState.value.trim())
                },
            )

        val webLink = str(order, "paymentUrl")
        // The safe cast gives null when the `huawei` key is missing or is not an object, which
        // rules out platform billing.
        val purchaseSheet = order["huawei"] as? JsonObject
        // Without an activity, even an order carrying Huawei data falls through to the
        // browser-or-paid check below.
        val screen = findActivity(context)
        if (purchaseSheet != null && screen != null) {
            try {
                // A missing `productId` or `orderId` is passed as an empty string.
                val (launch, spinsHms) =
                    Billing.intentFor(
                        screen,
                        str(purchaseSheet, "productId") ?: "",
                        str(order, "orderId") ?: "",
                    )
                huaweiSignInState.value = spinsHms
                huawei.launch(
                    IntentSenderRequest.Builder(launch).build(),
                )
            } catch (failed: BillingError) {
                // An already owned product is delivered again before the error is shown.
                if (failed.problem == BillingProblem.Owned) {
                    redeliver(screen, app.api)
                }
                errorState.value = billingWords(failed.problem)
            }
            // Returning here keeps the browser and paid branches from also running; `finally`
            // still clears the busy flag.
            return
        }

        // For example, `paid` false with a `paymentUrl` opens the browser, while `paid` true or no
        // link refreshes the session and reports success.
        if (!bool(order, "paid") && webLink != null) {
            // The order id is stored before control leaves the app for the browser.
            orderIdState.value = str(order, "orderId")
            openInBrowser(context, webLink)
        } else {
            app.session.refresh()
            onPaid()
        }
    } catch (failed: ApiError) {
        // Only ApiError is caught here; BillingError is already handled inside the Huawei branch.
        errorState.value = failed.message
    } finally {
        busyState.value = false
    }
}
