/*
 * Requests a reset email. The session's boolean result decides whether the screen switches to code
 * entry and which notice is shown.
 */
package com.garvovia.app.ui.auth

import com.garvovia.app.data.Session

// «Забыл пароль»: просит backend выслать письмо.
// resetCode — пришёл ли код (переключить экран на ввод кода); notice — сообщение пользователю.
suspend fun requestPasswordReset(
    session: Session,
    email: String,
    resetCode: (Boolean) -> Unit,
    notice: (String?) -> Unit
) {
    val code = session.forgot(email)
    resetCode(code)
    // Only the code message shows the address, trimmed of spaces. The other message never confirms
    // that the email exists.
    notice(
        if (code)
            "Код — в письме на ${email.trim()}. Проверь и папку «Спам»."
        else
            "Если этот email зарегистрирован, письмо со ссылкой уже в пути. Проверь и папку «Спам»."
    )
}
