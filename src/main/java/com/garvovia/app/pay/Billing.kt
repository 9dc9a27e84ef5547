/*
 * Exposes a billing object whose enabled flag is false: intentFor always throws BillingError with
 * NotReady, parse always yields null, consume does nothing and owned always returns an empty list.
 */
package com.garvovia.app.pay

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent

object Billing {
    const val enabled = false
    const val STORE = "site"

    @Suppress("UNUSED_PARAMETER")
    @Throws(BillingError::class)
    suspend fun intentFor(activity: Activity, productId: String, orderId: String): Pair<PendingIntent, Boolean> =
        throw BillingError(BillingProblem.NotReady)

    @Suppress("UNUSED_PARAMETER")
    fun parse(activity: Activity, data: Intent?): Purchased? = null

    @Suppress("UNUSED_PARAMETER")
    suspend fun consume(activity: Activity, token: String) = Unit

    @Suppress("UNUSED_PARAMETER")
    suspend fun owned(activity: Activity): List<Purchased> = emptyList()
}
