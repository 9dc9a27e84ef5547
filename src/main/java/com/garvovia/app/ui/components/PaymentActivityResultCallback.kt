/*
 * Adapts an activity-result callback into a plain function object. The captured scope, UI states,
 * app and `onPaid` callback travel with it, so each ActivityResult is handed to
 * `purchaseFlow` together with them.
 */
package com.garvovia.app.ui.components

import android.content.Context
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.garvovia.app.GarvoviaApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
     * Every result is forwarded unchanged, including cancelled ones, when the context has an
     * Activity.
     */
    override fun invoke(result: ActivityResult) {
        val activity = context.findActivity() ?: return
        scope.launch {
            purchaseFlow(
                activity = activity,
                result = result,
                app = app,
                onPaid = onPaid,
                setBusy = { busyState.value = it },
                setError = { errorState.value = it.orEmpty() },
            )
        }
    }
}
