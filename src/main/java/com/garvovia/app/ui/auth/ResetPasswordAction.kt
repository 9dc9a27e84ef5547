/*
 * Completes a password reset by passing the email, the emailed code and the new password to the
 * session in one call.
 */
package com.garvovia.app.ui.auth

import com.garvovia.app.data.Session

// Подтверждение сброса пароля по коду из письма.
suspend fun resetPassword(
    session: Session,
    email: String,
    code: String,
    password: String
) {
    session.resetByCode(email, code, password)
}
