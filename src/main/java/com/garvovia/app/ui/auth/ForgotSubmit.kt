package com.garvovia.app.ui.auth

import androidx.compose.runtime.MutableState

import com.garvovia.app.data.Session

// Отправить форму восстановления
suspend fun forgotSubmit(
    session: Session,
    email: MutableState<String>,
    notice: MutableState<String?>,
) {
    // The same request as the screen's: the notice says where the code went, or never reveals
    // whether the email exists; set only if the request does not throw.
    requestPasswordReset(session, email.value, {}) { notice.value = it }
}
