/*
 * States of the auth screen; providerLoginAction sets Telegram.
 */
package com.garvovia.app.ui.auth

// Режим экрана входа: обычный логин/регистрация, сброс пароля или ожидание
// привязки Telegram.
enum class Mode {
    Login,
    Register,
    Forgot,
    Telegram
}
