/*
 * Delegates certificate sharing unchanged to shareGift, suspending until it returns.
 */
package com.garvovia.app.ui.gift

import android.content.Context

suspend fun shareCertificate(context: Context, cert: GiftCert) {
    shareGift(context, cert)
}
