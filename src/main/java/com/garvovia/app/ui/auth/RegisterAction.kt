/*
 * Registers in one session call, using the email and password field values plus the birth data
 * serialized by toJson.
 */
package com.garvovia.app.ui.auth

import androidx.compose.runtime.MutableState
import com.garvovia.app.data.Session
import com.garvovia.app.ui.components.BirthState

// Регистрация по email/паролю с данными рождения.
suspend fun registerAction(
    session: Session,
    birth: BirthState,
    email: MutableState<String>,
    password: MutableState<String>
) {
    session.register(email.value, password.value, birth.toJson())
}
