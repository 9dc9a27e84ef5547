/*
 * Sends a password-reset request for the entered email, then shows a notice.
 */
package com.garvovia.app.ui.auth

import androidx.compose.runtime.MutableState

import com.garvovia.app.data.Session

// Отправить форму восстановления
suspend fun forgotSubmit(
    session: Session,
    email: MutableState<String>,
    notice: MutableState<String?>,
) {
    session.forgot(email.value)
    // Set only if forgot returns; the text never depends on whether the account exists.
    notice.value = "Если этот email зарегистрирован, письмо со ссылкой уже в пути. Проверь и папку «Спам»."
}
