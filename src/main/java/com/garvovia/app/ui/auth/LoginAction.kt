/*
 * Passes the email and password fields' current values to session login, suspending until it
 * completes.
 */
package com.garvovia.app.ui.auth

import com.garvovia.app.data.Session

// Вход по email/паролю.
suspend fun login(
    session: Session,
    email: String,
    password: String
) {
    session.login(email, password)
}
