/*
 * Shares a page's card by passing the share info to shareCard; it must run in a coroutine.
 */
package com.garvovia.app.ui.main

import android.content.Context
import com.garvovia.app.data.ShareInfo
import com.garvovia.app.ui.components.shareCard

internal suspend fun shareFromPage(context: Context, info: ShareInfo) {
    shareCard(context, info)
}
