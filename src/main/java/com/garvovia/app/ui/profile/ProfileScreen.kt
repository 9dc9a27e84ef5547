/*
 * The profile tab and the screens it leads to: settings, account and about. The profile shows the
 * avatar, name and birth data, the member's readings, purchases and certificates, and links to
 * Plus, gifts, life readings, settings and support. The account screen holds the panels for
 * account links, email, password and time zone, and the destructive actions, each confirmed in a
 * dialog before it runs.
 */
package com.garvovia.app.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.garvovia.app.GarvoviaApp
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.AppUpdates
import com.garvovia.app.data.Me
import com.garvovia.app.data.User
import com.garvovia.app.garvovia
import com.garvovia.app.ui.components.Avatar
import com.garvovia.app.ui.components.AvatarPicker
import com.garvovia.app.ui.components.BirthFields
import com.garvovia.app.ui.components.BirthState
import com.garvovia.app.ui.components.CtaButton
import com.garvovia.app.ui.components.ErrorText
import com.garvovia.app.ui.components.Field
import com.garvovia.app.ui.components.GhostPill
import com.garvovia.app.ui.components.ItemsList
import com.garvovia.app.ui.components.LangChoice
import com.garvovia.app.ui.components.OutlineButton
import com.garvovia.app.ui.components.Panel
import com.garvovia.app.ui.components.PurchasesSpoiler
import com.garvovia.app.ui.components.ScreenColumn
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.main.openHref
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Названия провайдеров входа для уведомлений «… отвязан». */
internal val PROVIDER_NAMES = mapOf("vk" to "VK ID", "yandex" to "Яндекс ID")

/** Запускает действие в scope; сообщение ApiError уходит в error. */
internal fun act(scope: CoroutineScope, error: MutableState<String?>, block: suspend () -> Unit) {
    // The coroutine runs in the caller's scope. Only ApiError is caught here, and any other
    // exception passes on to that scope.
    scope.launch {
        // The old message is cleared before each run, so a retry does not keep showing the
        // previous failure.
        error.value = null
        try {
            // Everything after this call in block, such as a refresh or closing a list, runs only
            // if the earlier calls in it did not throw.
            block()
        } catch (e: ApiError) {
            // A null message from the exception leaves error null, so nothing is shown.
            error.value = e.message
        }
    }
}

/** Блок года на главной: POST /api/me/home {hideYear}, затем обновить профиль. */
internal suspend fun setHideYear(app: GarvoviaApp, hide: Boolean) {
    // If this post throws, the refresh below is skipped and the session keeps its old value.
    app.api.post("/api/me/home", buildJsonObject { put("hideYear", hide) })
    // The refresh comes after the post, so the session's profile shows the flag that was just
    // saved.
    app.session.refresh()
}

/** Сохраняет часовой пояс (manual — выбран вручную) и закрывает список. */
internal fun CoroutineScope.launchSaveZone(
    app: GarvoviaApp,
    zone: String,
    manual: Boolean,
    open: MutableState<Boolean>,
    error: MutableState<String?>,
) = act(this, error) {
    // The tz and manual fields go in one request. An ApiError here leaves the list open and shows
    // its message through act.
    app.api.post("/api/me/tz", buildJsonObject { put("tz", zone); put("manual", manual) })
    app.session.refresh()
    // The list closes only after both the save and the refresh have finished.
    open.value = false
}

/** Вкладка «Профиль». */
@Composable
fun ProfileScreen(me: Me, nav: NavController) {
    val context = LocalContext.current
    // Without a user, nothing is drawn.
    val user = me.user ?: return
    // Tapping the avatar sets this flag, which shows the AvatarPicker at the bottom. The picker's
    // callback clears the flag again.
    var picking by remember { mutableStateOf(false) }
    // One opener serves the items list, the purchases and the certificate links, so every href
    // opens the same way.
    val open: (String) -> Unit = { href -> nav.openHref(context, href) }

    ScreenColumn("Профиль") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(me, 72.dp, Modifier.clickable { picking = true })
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(user.name, style = Type.h2)
                user.email?.let { Text(it, style = Type.small) }
            }
        }
        BirthPanel(user)
        ItemsList(onOpen = open)
        PurchasesSpoiler(open)
        // Сертификаты, полученные по коду: тап открывает то, что он дарит.
        if (user.certs.isNotEmpty()) {
            Panel {
                Text("Сертификаты", style = Type.h3)
                // Each certificate shows as «title · code», with « · использован» added when it
                // has been used. Only certificates with an href are tappable and drawn in the
                // accent colour.
                user.certs.forEach { c ->
                    Text(
                        "${c.title} · ${c.code}" + if (c.used) " · использован" else "",
                        style = Type.body.copy(color = if (c.href != null) Palette.accent else Palette.ink2),
                        modifier = c.href?.let { href -> Modifier.clickable { open(href) } } ?: Modifier,
                    )
                }
            }
        }
        Panel(content = profilePromoContent(me))
        Panel {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                GhostPill("GarvoVia Плюс", { nav.navigate("plus") }, full = true, bold = true)
                GhostPill("Подарить разбор", { nav.navigate("gift") }, full = true)
                GhostPill("Карьерный компас", { nav.navigate("life/career") }, full = true)
                GhostPill("Вторая половинка", { nav.navigate("life/love") }, full = true)
                GhostPill("Настройки", { nav.navigate("settings") }, full = true)
                GhostPill("Аккаунт", { nav.navigate("account") }, full = true)
                GhostPill("О приложении", { nav.navigate("about") }, full = true)
            }
        }
        // SupportSection is built with nav, and its Content runs inside that object's scope.
        Panel { with(SupportSection(nav)) { Content() } }
    }
    // The picker is placed outside ScreenColumn, so it is not part of the scrolling column.
    if (picking) AvatarPicker { picking = false }
}

/** Данные рождения: просмотр и правка через общую форму. */
@Composable
private fun BirthPanel(user: User) {
    val app = LocalContext.current.garvovia
    val scope = rememberCoroutineScope()
    val editing = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    // The form state is keyed on user.birth, so new birth data from the server refills it. The
    // editing and busy flags keep their values.
    val state = remember(user.birth) { BirthState().apply { fill(user.birth) } }
    Panel {
        Text("Данные рождения", style = Type.h3)
        Spacer(Modifier.height(8.dp))
        val b = user.birth
        // In view mode, missing parts are skipped: a date and a city with no time show as «date ·
        // city».
        if (!editing.value) {
            if (b != null) {
                Text(b.name, style = Type.bodyInk)
                Text(
                    listOfNotNull(b.birthDate, b.birthTime, b.city?.name).joinToString(" · "),
                    style = Type.small,
                )
            } else {
                Text("Не указаны", style = Type.small)
            }
            Spacer(Modifier.height(10.dp))
            GhostPill("Изменить", { editing.value = true })
        } else {
            BirthFields(state)
            CtaButton("Сохранить", {
                // Nothing is sent until validate passes. busy is set before the launch, so the
                // button shows busy at once.
                if (state.validate()) {
                    busy.value = true
                    // saveBirth receives editing and busy so it can reset both.
                    scope.launch { saveBirth(app, state, editing, busy) }
                }
            }, busy = busy.value)
        }
    }
}

/** Настройки: язык, блок года на главной, кэш. */
@Composable
fun SettingsScreen(me: Me, nav: NavController) {
    val context = LocalContext.current
    ScreenColumn("Настройки", onBack = { nav.popBackStack() }) {
        Panel {
            Text("Язык", style = Type.h3)
            Spacer(Modifier.height(10.dp))
            LangChoice()
        }
        Panel { YearToggleContent(context, me) }
        Panel { CacheContent(context) }
    }
}

/** Аккаунт: вход и привязки, email, пароль, часовой пояс, удаление и выход. */
@Composable
fun AccountSettingsScreen(me: Me, nav: NavController) {
    val context = LocalContext.current
    val app = context.garvovia
    val scope = rememberCoroutineScope()
    // A null user returns before the dialog state is created, so no screen or dialog is drawn.
    val user = me.user ?: return
    val notice = remember { mutableStateOf<String?>(null) }
    // A non-null value both opens the dialog and holds the action to run. The action is a suspend
    // lambda that only runs from the confirm button.
    val confirm = remember { mutableStateOf<Pair<String, suspend () -> Unit>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }

    ScreenColumn("Аккаунт", onBack = { nav.popBackStack() }) {
        AccountSettingsContent(me, user, app, context, notice, confirm)
        // Logout runs in this screen's scope, without a confirmation dialog.
        OutlineButton("Выйти", { scope.launch { logoutSession(app) } })
    }
    // Подтверждение: действие запускается только по «Удалить».
    confirm.value?.let { (text, action) ->
        AlertDialog(
            onDismissRequest = { confirm.value = null; error.value = null },
            text = {
                Column {
                    Text(text, style = Type.body)
                    ErrorText(error.value)
                }
            },
            confirmButton = {
                TextButton({ scope.launch { runAccountAction(action, confirm, error) } }) {
                    Text("Удалить", color = Palette.danger)
                }
            },
            dismissButton = {
                TextButton({ confirm.value = null; error.value = null }) { Text("Отмена") }
            },
            containerColor = Palette.card,
        )
    }
}

/** Способ входа и привязки VK / Яндекс / Telegram. */
@Composable
internal fun AccountPanel(me: Me, user: User, onNotice: (String) -> Unit) {
    val context = LocalContext.current
    val app = context.garvovia
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    Panel {
        Text("Вход", style = Type.h3)
        user.email?.let { Text(it, style = Type.small) }
        // Провайдеры, которые сервер разрешает привязать.
        PROVIDER_NAMES.keys.filter { me.canLink[it] == true || user.links[it] == true }.forEach { p ->
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // getValue cannot miss here, because p is always one of PROVIDER_NAMES' keys.
                Text(PROVIDER_NAMES.getValue(p), style = Type.bodyInk, modifier = Modifier.weight(1f))
                if (user.links[p] == true) ProviderUnlinkButton(scope, app, p, onNotice, error)
                else ProviderLinkButton(scope, context, app, p, error)
            }
        }
        // Telegram follows the same rule: it is shown when linking is allowed or when it is
        // already linked.
        if (me.canLinkTelegram || user.telegram?.linked == true) {
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The username is shown only for a linked account. Otherwise the row reads just
                // «Telegram».
                Text(
                    user.telegram?.takeIf { it.linked }?.let { "Telegram @${it.username}" } ?: "Telegram",
                    style = Type.bodyInk,
                    modifier = Modifier.weight(1f),
                )
                if (user.telegram?.linked == true) TelegramUnlinkButton(scope, app, onNotice, error)
                else TelegramLinkButton(scope, app, context, onNotice, error)
            }
        }
        // One error line is shared by every link and unlink button in the panel.
        ErrorText(error.value)
    }
}

/** Смена email: с паролем — подтверждение им, без пароля — задать новый. */
@Composable
internal fun EmailPanel(user: User) {
    val app = LocalContext.current.garvovia
    val scope = rememberCoroutineScope()
    val isOpen = remember { mutableStateOf(false) }
    // The new address, the current password (used when the account has one) and a new password
    // (used when it has none) are kept separately. submitEmail receives all three.
    val email = remember { mutableStateOf("") }
    val current = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // A non-empty done holds the success message, shown in the ok colour above the form.
    val done = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    Panel {
        Text("Email", style = Type.h3)
        Text(user.email ?: "не указан", style = Type.small)
        if (done.value.isNotEmpty()) Text(done.value, style = Type.small.copy(color = Palette.ok))
        Spacer(Modifier.height(10.dp))
        if (!isOpen.value) {
            GhostPill("Изменить email", { isOpen.value = true; error.value = null })
        } else {
            Field("Новый email", email.value, { email.value = it })
            // hasPassword decides which of the two password fields is shown.
            if (user.hasPassword) Field("Текущий пароль", current.value, { current.value = it }, secure = true)
            else Field("Пароль", password.value, { password.value = it }, secure = true)
            ErrorText(error.value)
            CtaButton("Сохранить", {
                // busy and error are set before launch, so the button blocks and an old error
                // disappears while the request runs.
                busy.value = true
                error.value = null
                scope.launch { submitEmail(app, user, email, current, password, isOpen, done, error, busy) }
            }, busy = busy.value)
        }
    }
}

/** Смена пароля. */
@Composable
internal fun PasswordPanel() {
    val app = LocalContext.current.garvovia
    val scope = rememberCoroutineScope()
    val open = remember { mutableStateOf(false) }
    val current = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val done = remember { mutableStateOf("") }
    // Here "" means no error, unlike the nullable errors in the other panels.
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    Panel {
        Text("Пароль", style = Type.h3)
        if (done.value.isNotEmpty()) Text(done.value, style = Type.small.copy(color = Palette.ok))
        Spacer(Modifier.height(10.dp))
        if (!open.value) {
            GhostPill("Сменить пароль", { open.value = true; error.value = "" })
        } else {
            Field("Текущий пароль", current.value, { current.value = it }, secure = true)
            Field("Новый пароль", password.value, { password.value = it }, secure = true)
            // ifEmpty turns "" into null, so ErrorText shows nothing when there is no error.
            ErrorText(error.value.ifEmpty { null })
            CtaButton("Сменить пароль", {
                busy.value = true
                error.value = ""
                scope.launch { changePassword(app, current, password, open, done, error, busy) }
            }, busy = busy.value)
        }
    }
}

/** Часовой пояс профиля. */
@Composable
internal fun ZonePanel(user: User) {
    val app = LocalContext.current.garvovia
    val scope = rememberCoroutineScope()
    val open = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val query = remember { mutableStateOf("") }
    // Только пояса вида «Регион/Город».
    val zones = remember { TimeZone.getAvailableIDs().filter { '/' in it && !it.startsWith("Etc/") }.sorted() }
    // The content is built on every recomposition from the same remembered states, so the query,
    // error and open flag survive.
    val content = ZonePanelContent(user, zones, scope, app, open, error, query)
    Panel { with(content) { Content() } }
}

/** О приложении: версия, обновление, обратная связь. */
@Composable
fun AboutScreen(nav: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The whole State is passed on, so AboutPanelContent reads the latest update status when it
    // recomposes.
    val state = AppUpdates.state.collectAsState()
    ScreenColumn("О приложении", onBack = { nav.popBackStack() }) {
        Panel { AboutPanelContent(scope, context, state) }
        Panel { with(ContactSection(context)) { Content() } }
    }
}
