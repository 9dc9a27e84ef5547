/*
 * Starts an external sign-in. For Telegram, the bot link is stored for the waiting screen; any
 * other provider opens the URL that the session returns.
 */
package com.garvovia.app.ui.auth

import android.content.Context
import androidx.compose.runtime.MutableState
import com.garvovia.app.data.Session
import com.garvovia.app.ui.components.openExternal

// Вход через внешнего провайдера. Для Telegram получает ссылку на бота,
// запоминает её, переключает экран в режим ожидания и открывает ссылку.
// Для прочих — OAuth по ссылке с backend.
suspend fun providerLoginAction(
    provider: String,
    session: Session,
    context: Context,
    botUrl: MutableState<String?>,
    mode: MutableState<Mode>
) {
    if (provider == "telegram") {
        val url = session.telegramStart()
        // The link is saved before the mode switch, so it is available once the screen enters
        // Telegram mode.
        botUrl.value = url
        mode.value = Mode.Telegram
        openExternal(context, url)
        return
    }
    val url = session.providerUrl(provider)
    openExternal(context, url.toString())
}
