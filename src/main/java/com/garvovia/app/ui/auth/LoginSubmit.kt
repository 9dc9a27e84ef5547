/*
 * Reads the current email and password values and passes them to login.
 */
package com.garvovia.app.ui.auth

import androidx.compose.runtime.MutableState

import com.garvovia.app.data.Session

// Отправить форму входа
suspend fun loginSubmit(
    session: Session,
    email: MutableState<String>,
    password: MutableState<String>,
) {
    login(session, email.value, password.value)
}
