/*
 * Adapts an activity-result callback into a plain function object. The captured scope, UI states,
 * app and `onPaid` callback travel with it, so each ActivityResult is handed to
 * `handlePaymentResult` together with them.
 */
package com.garvovia.app.ui.components

import android.content.Context
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.garvovia.app.GarvoviaApp
import kotlinx.coroutines.CoroutineScope

/**
 * Implements the `(ActivityResult) -> Unit` function type, so an instance can be passed wherever a
 * result lambda is expected.
 */
internal class PaymentActivityResultCallback(
    private val context: Context,
    private val scope: CoroutineScope,
    private val errorState: MutableState<String>,
    private val orderIdState: MutableState<String>,
    private val app: GarvoviaApp,
    private val onPaid: () -> Unit,
    private val busyState: MutableState<Boolean>,
) : (ActivityResult) -> Unit {
    /**
     * Every result is forwarded unchanged, including cancelled ones.
     */
    override fun invoke(result: ActivityResult) {
        handlePaymentResult(
            context = context,
            scope = scope,
            errorState = errorState,
            orderIdState = orderIdState,
            app = app,
            onPaid = onPaid,
            busyState = busyState,
            result = result,
        )
    }
}
