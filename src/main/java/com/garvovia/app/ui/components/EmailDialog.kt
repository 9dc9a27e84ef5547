/*
 * Shows a modal dialog that takes a user through two stages: adding an email and password, then
 * confirming the address with a six-digit code sent by mail. A single askEmail flag picks the
 * stage. It starts from user.needEmail, becomes false after a successful email post, and becomes
 * true again through "Указать другую почту". Every network call goes through act, which allows one
 * request at a time via busy. After each successful post the session is refreshed.
 */
package com.garvovia.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garvovia.app.garvovia
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.User
import com.garvovia.app.data.str
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Composable
fun EmailDialog(user: User, onClose: () -> Unit) {
    val app = LocalContext.current.garvovia
    val scope = rememberCoroutineScope()
    // The value is remembered without a key, so a later change to user does not reset the stage;
    // only the dialog's own buttons change it.
    var askEmail by remember { mutableStateOf(user.needEmail) }
    var code by remember { mutableStateOf("") }
    var email by remember { mutableStateOf(user.email ?: "") }
    var current by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Runs one request at a time; an ApiError becomes the dialog's error text.
    fun act(block: suspend () -> Unit) {
        // Taps that arrive while a request is in flight are dropped, and busy is also passed to
        // the buttons.
        if (busy) return
        busy = true; error = null
        // Because busy is cleared in finally, any exception still unlocks the dialog, but only an
        // ApiError message is shown to the user.
        scope.launch { try { block() } catch (e: ApiError) { error = e.message } finally { busy = false } }
    }

    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(if (askEmail) "Почта и пароль" else "Подтверди почту", style = Type.h2) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                if (askEmail) {
                    Text("Добавь почту и пароль для входа.", style = Type.body)
                    Field("Email", email, { email = it; error = null }, keyboard = KeyboardType.Email)
                    // A user who already has a password proves it with the current one; otherwise
                    // a new password is entered twice.
                    if (user.hasPassword) {
                        Field("Текущий пароль", current, { current = it; error = null }, secure = true)
                    } else {
                        Field("Пароль", password, { password = it; error = null }, hint = "Не меньше 8 символов", secure = true)
                        Field("Пароль ещё раз", again, { again = it; error = null }, secure = true)
                    }
                } else {
                    // The code goes to the pending address if there is one, otherwise the current
                    // one; with neither, the text shows an empty address.
                    val ep = user.emailPending ?: user.email ?: ""
                    Text("Код — в письме на $ep. Если письма нет, проверь папку «Спам».", style = Type.body)
                    // Only digits are kept and the input is capped at six, so pasting "12-34 567"
                    // yields "123456".
                    Field("Код из письма", code, { code = it.filter { c -> c.isDigit() }.take(6); error = null }, keyboard = KeyboardType.Number)
                    note?.let { Text(it, style = Type.small.copy(color = Palette.ok)) }
                    GhostPill("Отправить код ещё раз", { act {
                        val res = app.api.post("/api/auth/verify/resend")
                        // The note shows the address the server reports; if str returns null, the
                        // address is left blank.
                        val e = str(res, "email") ?: ""
                        note = "Новый код — в письме на $e. Проверь и папку «Спам»."
                    } })
                    GhostPill("Указать другую почту", { askEmail = true; error = null })
                }
                ErrorText(error)
            }
        },
        confirmButton = {
            if (askEmail) {
                // Mismatched passwords are caught locally before any request, and only when a new
                // password is being set.
                CtaButton("Прислать код на почту", { if (!user.hasPassword && password != again) error = "Пароли не совпадают" else act {
                    app.api.post(
                        "/api/me/email",
                        buildJsonObject {
                            put("email", email.trim())
                            if (user.hasPassword) put("current", current) else put("password", password)
                        },
                    )
                    // The refresh runs before askEmail flips, so if it throws an ApiError, the
                    // dialog stays on the email stage and shows the error.
                    app.session.refresh(); askEmail = false
                } }, busy = busy)
            } else {
                // Since the field already caps input at six digits, this check only rejects
                // shorter codes.
                CtaButton("Подтвердить", { if (code.length != 6) error = "Введи шесть цифр из письма" else act {
                    // The refresh follows the verify post, so a rejected code skips the refresh
                    // and shows the server's error.
                    app.api.post("/api/auth/verify", buildJsonObject { put("code", code) }); app.session.refresh()
                } }, busy = busy)
            }
        },
        containerColor = Palette.sheet,
    )
}
