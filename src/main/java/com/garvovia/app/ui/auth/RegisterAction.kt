/*
 * Registers in one session call, using the email and password field values plus the birth data
 * serialized by toJson.
 */
package com.garvovia.app.ui.auth

import com.garvovia.app.data.Session
import com.garvovia.app.ui.components.BirthState

// Регистрация по email/паролю с данными рождения.
suspend fun register(
    session: Session,
    birth: BirthState,
    email: String,
    password: String
) {
    session.register(email, password, birth.toJson())
}
