/*
 * Passes the email and password fields' current values to session login, suspending until it
 * completes.
 */
package com.garvovia.app.ui.auth

import androidx.compose.runtime.MutableState
import com.garvovia.app.data.Session

// Вход по email/паролю.
suspend fun loginAction(
    session: Session,
    email: MutableState<String>,
    password: MutableState<String>
) {
    session.login(email.value, password.value)
}
