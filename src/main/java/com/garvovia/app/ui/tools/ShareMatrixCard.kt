/*
 * Shares a matrix card by passing the context and ShareInfo straight to shareCard.
 */
package com.garvovia.app.ui.tools

import android.content.Context

import com.garvovia.app.data.ShareInfo
import com.garvovia.app.ui.components.shareCard

internal suspend fun shareMatrixCard(context: Context, info: ShareInfo) =
    shareCard(context, info)
