/*
 * Passes the birth state plus the current email and password values to register.
 */
package com.garvovia.app.ui.auth

import androidx.compose.runtime.MutableState

import com.garvovia.app.data.Session
import com.garvovia.app.ui.components.BirthState

// Отправить форму регистрации
suspend fun registerSubmit(
    session: Session,
    birth: BirthState,
    email: MutableState<String>,
    password: MutableState<String>,
) {
    // The values are read once, at call time.
    register(session, birth, email.value, password.value)
}
