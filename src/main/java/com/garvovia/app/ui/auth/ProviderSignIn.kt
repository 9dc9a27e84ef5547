/*
 * Starts sign-in through an external provider by opening its URL outside the app.
 */
package com.garvovia.app.ui.auth

import android.content.Context

import androidx.compose.runtime.MutableState

import com.garvovia.app.data.Session
import com.garvovia.app.ui.components.openExternal

// Начать вход через внешнего провайдера
suspend fun providerSignIn(
    provider: String,
    session: Session,
    context: Context,
    botUrl: MutableState<String>,
    mode: MutableState<Mode>,
) {
    // Only the exact string "telegram" takes this branch, which stores the URL and Mode.Telegram
    // before opening it.
    if (provider == "telegram") {
        val url = session.telegramStart()
        botUrl.value = url
        mode.value = Mode.Telegram
        openExternal(context, url)
    } else {
        // Any other provider just opens its URL, changing no state.
        openExternal(context, session.providerUrl(provider).toString())
    }
}
