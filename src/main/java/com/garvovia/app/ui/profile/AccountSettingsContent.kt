/*
 * Lays out the account settings column: an optional notice line, then the account, email, optional
 * password and zone panels, then the destructive buttons. Two MutableStates are shared. Notice
 * holds the message shown at the top and is written both by AccountPanel's callback and by the
 * diary deletion action. Confirm receives a prompt text paired with a suspend action instead of
 * acting at once, so no delete request is sent until something later runs that paired action. Each
 * click lambda is remembered and rebuilt only when the app or context instance it captures changes.
 */
package com.garvovia.app.ui.profile

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.garvovia.app.GarvoviaApp
import com.garvovia.app.data.AppNotifications
import com.garvovia.app.data.Me
import com.garvovia.app.data.User
import com.garvovia.app.ui.components.OutlineButton
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type

@Composable
internal fun ColumnScope.AccountSettingsContent(
    me: Me,
    user: User,
    app: GarvoviaApp,
    context: Context,
    notice: MutableState<String?>,
    confirm: MutableState<Pair<String, suspend () -> Unit>?>,
) {
    // Reading notice.value here subscribes this content to the state. Setting a notice
    // recomposes the column and shows the text in the ok color, and null shows no line.
    val message = notice.value
    if (message != null) {
        Text(message, style = Type.small.copy(color = Palette.ok))
    }
    // This lambda has nothing to compare, so it is created once on first composition and then
    // reused. It only writes to notice.
    val onNotice: (String) -> Unit = remember { { notice.value = it } }
    AccountPanel(me, user, onNotice)
    EmailPanel(user)
    // The password panel is composed only when the user already has a password.
    if (user.hasPassword) {
        PasswordPanel()
    }
    ZonePanel(user)
    // The diary deletion button appears if either the mood_diary or the notifications flag is
    // on for me. With both flags off, nothing is drawn here.
    if (me.isOn("mood_diary") || me.isOn("notifications")) {
        val onDeleteDiary: () -> Unit = remember(app) {
            {
                // A click does not call the API; it only stores the prompt and the action in
                // confirm. When that action runs, it posts the retention delete, and only after
                // the post returns is notice set to the deletion message. If post throws, the
                // notice assignment is never reached.
                val action: suspend () -> Unit = {
                    app.api.post("/api/me/retention/delete")
                    notice.value = "Удалено: дневник и уведомления"
                }
                confirm.value =
                    "Удалить записи дневника состояний, настройки и историю уведомлений? Расчёты и покупки останутся." to
                            action
            }
        }
        OutlineButton("Удалить дневник состояний и историю уведомлений", onDeleteDiary)
    }
    // Both app and context are captured by the account deletion action, so a new instance of
    // either rebuilds the lambda.
    val onDeleteAccount: () -> Unit = remember(app, context) {
        {
            // The action runs in order: it posts the account deletion, stops app notifications for
            // context, then refreshes the session. Notifications stop and the session reloads only
            // after the server call returns without throwing. The prompt states that the account
            // can be restored for seven days by logging in.
            val action: suspend () -> Unit = {
                app.api.post("/api/delete")
                AppNotifications.stop(context)
                app.session.refresh()
            }
            confirm.value =
                "Удалить аккаунт со всеми данными: данными рождения, расчётами, покупками, дневником и отметками практик? 7 дней аккаунт можно будет восстановить, войдя в него, потом всё сотрётся безвозвратно." to
                        action
        }
    }
    // Drawn as a danger button, while the diary button is a plain one.
    OutlineButton("Удалить аккаунт и все данные", onDeleteAccount, danger = true)
}
