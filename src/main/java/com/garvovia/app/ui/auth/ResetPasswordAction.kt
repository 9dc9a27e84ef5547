/*
 * Completes a password reset by passing the email, the emailed code and the new password to the
 * session in one call.
 */
package com.garvovia.app.ui.auth

import androidx.compose.runtime.MutableState
import com.garvovia.app.data.Session

// Подтверждение сброса пароля по коду из письма.
suspend fun resetPasswordAction(
    session: Session,
    email: MutableState<String>,
    code: MutableState<String>,
    password: MutableState<String>
) {
    session.resetByCode(email.value, code.value, password.value)
}
