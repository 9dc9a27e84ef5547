/*
 * Lays out the account settings column: an optional notice line, then the account, email, optional
 * password and zone panels, then the destructive buttons. Two MutableStates are shared. Notice
 * holds the message shown at the top and is written both by AccountPanel's callback and by the
 * diary deletion action. Confirm receives a prompt text paired with a suspend action instead of
 * acting at once, so no delete request is sent until something later runs that paired action. Each
 * click lambda is remembered in its own replace group and rebuilt only when the app or context
 * instance it captures changes.
 */
package com.garvovia.app.ui.profile

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.garvovia.app.GarvoviaApp
import com.garvovia.app.data.AppNotifications
import com.garvovia.app.data.Me
import com.garvovia.app.data.User
import com.garvovia.app.ui.components.OutlineButton
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type

internal class AccountSettingsContent(
    private val me: Me,
    private val user: User,
    private val app: GarvoviaApp,
    private val context: Context,
    private val notice: MutableState<String?>,
    private val confirm: MutableState<Pair<String, suspend () -> Unit>?>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        columnScope: ColumnScope,
        composer: Composer,
        changed: Int,
    ) {
        // Skips the whole body when the change flags show no input change and the composer permits
        // skipping.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1118812719, changed, -1,
                "com.garvovia.app.ui.profile.AccountSettingsScreen.<anonymous> (ProfileScreen.kt:267)"
            )
        }
        // Reading notice.value here subscribes this content to the state. Setting a notice
        // recomposes the column and shows the text in the ok color, and null shows no line.
        val title = notice.value
        composer.startReplaceGroup(-1802777414)
        if (title != null) {
            Text(
                title, style = Type.small.copy(color = Palette.ok),
                composer = composer, changed = 0, mask0 = 65534
            )
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1802774484)
        // This lambda has nothing to compare, so it is created once on first composition and then
        // reused. It only writes to notice.
        var tmpCached = composer.rememberedValue()
        if (tmpCached == Composer.Empty) {
            val value: (String) -> Unit = { notice.value = it }
            composer.updateRememberedValue(value)
            tmpCached = value
        }
        @Suppress("UNCHECKED_CAST")
        val onNotice = tmpCached as (String) -> Unit
        composer.endReplaceGroup()
        AccountPanel(me, user, onNotice, composer, 384)
        EmailPanel(user, composer, 0)
        composer.startReplaceGroup(-1802772894)
        // The password panel is composed only when the user already has a password.
        if (user.hasPassword) {
            PasswordPanel(composer, 0)
        }
        composer.endReplaceGroup()
        ZonePanel(user, composer, 0)
        composer.startReplaceGroup(-1802770260)
        // The diary deletion button appears if either the mood_diary or the notifications flag is
        // on for me. With both flags off, this group stays empty.
        if (me.isOn("mood_diary") || me.isOn("notifications")) {
            composer.startReplaceGroup(-1802766117)
            val diaryInvalid = composer.changedInstance(app)
            var tmpCached_0 = composer.rememberedValue()
            if (diaryInvalid ||
                tmpCached_0 == Composer.Empty
            ) {
                // A click does not call the API; it only stores the prompt and the action in
                // confirm. When that action runs, it posts the retention delete, and only after
                // the post returns is notice set to the deletion message. If post throws, the
                // notice assignment is never reached.
                val value: () -> Unit = {
                    val action: suspend () -> Unit = {
                        app.api.post("/api/me/retention/delete")
                        notice.value = "Удалено: дневник и уведомления"
                    }
                    confirm.value =
                        "Удалить записи дневника состояний, настройки и историю уведомлений? Расчёты и покупки останутся." to
                                action
                }
                composer.updateRememberedValue(value)
                tmpCached_0 = value
            }
            @Suppress("UNCHECKED_CAST")
            val onDeleteDiary = tmpCached_0 as () -> Unit
            composer.endReplaceGroup()
            OutlineButton(
                "Удалить дневник состояний и историю уведомлений",
                onDeleteDiary, null, false, false,
                composer, 6, 28
            )
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1802754763)
        // Both app and context are captured by the account deletion action, so a new instance of
        // either rebuilds the lambda.
        val deleteInvalid =
            composer.changedInstance(app) or composer.changedInstance(
                context
            )
        var tmpCached_1 = composer.rememberedValue()
        if (deleteInvalid || tmpCached_1 == Composer.Empty) {
            // The action runs in order: it posts the account deletion, stops app notifications for
            // context, then refreshes the session. Notifications stop and the session reloads only
            // after the server call returns without throwing. The prompt states that the account
            // can be restored for seven days by logging in.
            val value: () -> Unit = {
                val action: suspend () -> Unit = {
                    app.api.post("/api/delete")
                    AppNotifications.stop(context)
                    app.session.refresh()
                }
                confirm.value =
                    "Удалить аккаунт со всеми данными: данными рождения, расчётами, покупками, дневником и отметками практик? 7 дней аккаунт можно будет восстановить, войдя в него, потом всё сотрётся безвозвратно." to
                            action
            }
            composer.updateRememberedValue(value)
            tmpCached_1 = value
        }
        @Suppress("UNCHECKED_CAST")
        val onDeleteAccount = tmpCached_1 as () -> Unit
        composer.endReplaceGroup()
        // The fifth argument is true here, while the diary button passes false.
        OutlineButton(
            "Удалить аккаунт и все данные",
            onDeleteAccount, null, false, true, composer,
            24582, 12
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
