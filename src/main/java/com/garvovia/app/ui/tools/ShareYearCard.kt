/*
 * Passes the share details straight to shareCard with the given context, adding nothing.
 */
package com.garvovia.app.ui.tools

import android.content.Context

import com.garvovia.app.data.ShareInfo
import com.garvovia.app.ui.components.shareCard

/** Shares the card described by [share]. */
internal suspend fun shareYearCard(context: Context, share: ShareInfo) {
    shareCard(context, share)
}
