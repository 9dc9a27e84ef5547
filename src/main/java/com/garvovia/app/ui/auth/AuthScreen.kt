/*
 * Renders the sign-in and sign-up card and drives every way in: email login, registration with
 * birth data and legal checkboxes, password reset by emailed code, and social buttons for
 * Telegram, VK and Yandex. AuthScreen keeps all form state in remembered variables and switches
 * the card body on Mode. Every network action goes through the local submit helper, which allows
 * one request at a time and sends ApiError text either under a named field or to a general error
 * line. Telegram login moves to its own mode, which polls the session every two seconds until the
 * server reports success or expiry.
 */
package com.garvovia.app.ui.auth

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvovia.app.R
import com.garvovia.app.garvovia
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.Me
import com.garvovia.app.data.Session
import com.garvovia.app.ui.components.AssetSvg
import com.garvovia.app.ui.components.BirthFields
import com.garvovia.app.ui.components.BirthState
import com.garvovia.app.ui.components.CheckLine
import com.garvovia.app.ui.components.CtaButton
import com.garvovia.app.ui.components.ErrorText
import com.garvovia.app.ui.components.Field
import com.garvovia.app.ui.components.GhostPill
import com.garvovia.app.ui.components.SpaceBackground
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.components.openExternal
import com.garvovia.app.ui.components.openInBrowser
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Provider ids paired with button titles; list order is the button order, and each id also picks
 * the icon file icons/<id>.svg and serves as the busy key while that provider's request runs.
 */
private val PROVIDER_TITLES = listOf(
    "telegram" to "Telegram",
    "vk" to "VK ID",
    "yandex" to "Яндекс ID",
)

/** Вход/регистрация: вкладки, формы, вход через соцсети и LegalLine. */
@Composable
fun AuthScreen(me: Me, initialError: String?) {
    val context = LocalContext.current
    // The session comes from the application object, so the network calls below act on state
    // shared beyond this screen.
    val session = context.garvovia.session
    // Coroutines launched from this scope are cancelled when the screen leaves composition, which
    // also cancels any pending submit.
    val scope = rememberCoroutineScope()

    // Login and Register share one card body and differ only by tab; Forgot and Telegram replace
    // the whole card body.
    var mode by remember { mutableStateOf(Mode.Login) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var resetCode by remember { mutableStateOf(false) }
    // Keyed on initialError, so a new error passed in by the caller resets the shown message;
    // until then the user's own edits to error persist.
    var error by remember(initialError) { mutableStateOf(initialError) }
    // Name of the field the last server error belongs to; when set, the message appears under that
    // input instead of in the general ErrorText.
    var field by remember { mutableStateOf<String?>(null) }
    // Key of the action in flight ("login", "register", "forgot", "reset" or a provider id); null
    // means idle, and buttons compare it to show their own spinner.
    var busy by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    var botUrl by remember { mutableStateOf<String?>(null) }
    val birth = remember { BirthState() }
    var terms by remember { mutableStateOf(false) }
    var consent by remember { mutableStateOf(false) }

    // Пока открыт экран входа через Telegram — опрашиваем статус входа.
    if (mode == Mode.Telegram) {
        // The effect exists only while mode is Telegram, so leaving that mode cancels the loop;
        // the botUrl key restarts polling if a new bot link is issued.
        LaunchedEffect(botUrl) {
            while (true) {
                // The first check happens two seconds after entering the mode, not immediately.
                delay(2000)
                try {
                    // Any status other than "ok" or "expired" keeps the loop going; "ok" just
                    // stops polling and leaves the screen change to whatever observes the session.
                    when (session.telegramStatus()) {
                        "ok" -> return@LaunchedEffect
                        "expired" -> {
                            error = "Время входа вышло. Нажми «Telegram» ещё раз."
                            mode = Mode.Login
                            return@LaunchedEffect
                        }
                    }
                } catch (e: ApiError) {
                    // Не мигаем ошибкой на каждом неудачном опросе — вход ещё может случиться.
                }
            }
        }
    }

    // Single-flight wrapper: a second tap while busy is ignored, and stale error and field are
    // cleared before the new request so old messages don't linger.
    fun submit(what: String, block: suspend () -> Unit) {
        if (busy != null) return
        busy = what
        error = null
        field = null
        scope.launch {
            try {
                // Only ApiError is caught here; the finally block still clears busy whatever
                // happens.
                block()
            } catch (e: ApiError) {
                // При регистрации ошибки полей, кроме email и пароля, показывает форма рождения.
                if (what == "register" && e.field != null && e.field !in setOf("email", "password")) {
                    birth.showServerError(e)
                    // Returning here still runs finally, so busy is reset even though the error is
                    // not shown on this screen.
                    return@launch
                }
                error = e.message
                field = e.field
            } finally {
                busy = null
            }
        }
    }

    SpaceBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Логотип: фон и передний план иконки приложения.
            Box(
                Modifier.size(88.dp).clip(RoundedCornerShape(22.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Image(painterResource(R.drawable.ic_launcher_background), null, Modifier.fillMaxSize())
                // requiredSize lets the 132 dp foreground ignore the 88 dp box limit; it stays
                // centred and the clip trims 22 dp from each side.
                Image(painterResource(R.drawable.ic_launcher_foreground), null, Modifier.requiredSize(132.dp))
            }
            Spacer(Modifier.height(14.dp))
            Text("GarvoVia", style = Type.h1.copy(fontSize = 42.sp, lineHeight = 44.sp))
            Spacer(Modifier.height(16.dp))

            // Card is capped at 460 dp wide, so on tablets it stays a centred column rather than
            // stretching.
            Column(
                modifier = Modifier
                    .widthIn(max = 460.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(Palette.sheet)
                    .border(1.dp, Palette.line, RoundedCornerShape(20.dp))
                    .padding(horizontal = 18.dp, vertical = 22.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                when (mode) {
                    Mode.Telegram -> {
                        Text("Вход через Telegram", style = Type.h2)
                        Spacer(Modifier.height(10.dp))
                        Text("Открой бота и нажми «Подтвердить вход». Это окно обновится само.", style = Type.body)
                        Spacer(Modifier.height(16.dp))
                        // Does nothing if botUrl is still null.
                        CtaButton("Открыть бота ещё раз", { botUrl?.let { openExternal(context, it) } })
                        Spacer(Modifier.height(10.dp))
                        GhostPill("Вернуться ко входу", { mode = Mode.Login })
                    }

                    Mode.Forgot -> {
                        Text("Восстановление пароля", style = Type.h2)
                        Spacer(Modifier.height(8.dp))
                        Text("Пришлём письмо, чтобы задать новый пароль.", style = Type.small)
                        Spacer(Modifier.height(14.dp))
                        // In Forgot mode only an email-field error is shown inline; any other
                        // error goes to ErrorText below.
                        Field("Email", email, { email = it }, error = if (field == "email") error else null, keyboard = KeyboardType.Email)
                        notice?.let { Text(it, style = Type.small.copy(color = Palette.ok), modifier = Modifier.padding(bottom = 10.dp)) }
                        if (resetCode) {
                            // Input is reduced to digits and cut to six, e.g. typing "12a34567"
                            // leaves "123456".
                            Field("Код из письма", code, { code = it.filter(Char::isDigit).take(6) }, keyboard = KeyboardType.Number)
                            Field("Новый пароль", password, { password = it }, hint = "Не меньше 8 символов", secure = true)
                        }
                        // Skipping ErrorText when the field is "email" keeps the same message from
                        // appearing twice.
                        if (field != "email") ErrorText(error)
                        if (resetCode) {
                            // After the emailed code is requested the same button switches from
                            // sending mail to saving the new password.
                            CtaButton("Сохранить и войти", { submit("reset") { resetPassword(session, email, code, password) } }, busy = busy == "reset")
                        } else {
                            CtaButton(
                                "Отправить письмо",
                                { submit("forgot") { requestPasswordReset(session, email, { resetCode = it }, { notice = it }) } },
                                busy = busy == "forgot",
                            )
                        }
                        Spacer(Modifier.height(10.dp))
                        // Returning clears notice and resetCode, but email, code and password keep
                        // their values for the next visit.
                        GhostPill("Вернуться ко входу", { mode = Mode.Login; notice = null; resetCode = false })
                    }

                    else -> {
                        // The email form and tabs appear only when email auth is enabled; with it
                        // off only the social buttons remain.
                        if (me.auth.email) {
                            Tabs(isRegister = mode == Mode.Register) { register ->
                                mode = if (register) Mode.Register else Mode.Login
                                // Switching tabs clears the message but not field.
                                error = null
                            }
                            Spacer(Modifier.height(16.dp))
                            if (mode == Mode.Register) {
                                Row(
                                    Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    Field("Email", email, { email = it }, Modifier.weight(1f), error = if (field == "email") error else null, keyboard = KeyboardType.Email)
                                    Field("Пароль", password, { password = it }, Modifier.weight(1f), placeholder = "от 8 символов", error = if (field == "password") error else null, secure = true)
                                }
                            } else {
                                Field("Email", email, { email = it }, error = if (field == "email") error else null, keyboard = KeyboardType.Email)
                                Field("Пароль", password, { password = it }, error = if (field == "password") error else null, secure = true)
                            }
                        }

                        // The else branch below is reached only in Register mode, because Forgot
                        // and Telegram were handled earlier.
                        if (mode == Mode.Login) {
                            // Field-specific errors are already shown under their inputs, so the
                            // general line shows only messages without a field.
                            if (field == null) ErrorText(error)
                            if (me.auth.email) {
                                CtaButton("Войти", { submit("login") { login(session, email, password) } }, busy = busy == "login")
                                // The reset link is offered only when both email login and reset
                                // are enabled in me.auth.
                                if (me.auth.reset) {
                                    Text(
                                        "Забыли пароль?",
                                        style = Type.label.copy(color = Palette.accent),
                                        modifier = Modifier.padding(top = 12.dp).clickable { mode = Mode.Forgot; error = null },
                                    )
                                }
                            }
                            // The provider id doubles as the submit key, which is how Providers
                            // knows which button should read "Открываю…".
                            Providers(me, busy = busy, isRegister = mode == Mode.Register, onProvider = { id -> submit(id) { loginWithProvider(id, session, context, { botUrl = it }, { mode = it }) } })
                            Spacer(Modifier.height(16.dp))
                            // Seven parts give two links: text, link "условия" to "/terms", text,
                            // link to "/privacy", and a trailing "." with no link.
                            LegalLine("Входя, ты принимаешь ", "условия", "/terms", " и ", "политику конфиденциальности", "/privacy", ".")
                        } else {
                            BirthFields(birth)
                            CheckLine(
                                checked = terms,
                                onChange = { terms = it; error = null },
                            ) {
                                LegalLine("Принимаю ", "условия использования", "/terms", " и ", "политику конфиденциальности и обработки данных", "/privacy", ".")
                            }
                            CheckLine(
                                checked = consent,
                                onChange = { consent = it; error = null },
                            ) {
                                LegalLine("Даю ", "согласие на обработку персональных данных", "/privacy", " (имя, дата и место рождения) для расчёта карты.")
                            }
                            if (field == null) ErrorText(error)
                            Spacer(Modifier.height(8.dp))
                            CtaButton(
                                "Зарегистрироваться",
                                {
                                    // Birth data is checked locally first; the checkboxes are only
                                    // checked after it passes, and only then does a request go
                                    // out.
                                    if (birth.validate()) {
                                        // These local messages leave field as it is, so they
                                        // appear in ErrorText only when field is null.
                                        if (!terms) error = "Отметь, что принимаешь условия использования"
                                        else if (!consent) error = "Нужно согласие на обработку персональных данных"
                                        else submit("register") { register(session, birth, email, password) }
                                    }
                                },
                                busy = busy == "register",
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Логика входа одной соцсетью; [onMode]/[setBot] двигают общие состояния экрана. */
private suspend fun loginWithProvider(
    provider: String,
    session: Session,
    context: Context,
    setBot: (String) -> Unit,
    onMode: (Mode) -> Unit,
) {
    // Unknown provider ids fall through the when and do nothing, so submit just finishes and
    // clears busy.
    when (provider) {
        "telegram" -> {
            // telegramStart can throw ApiError, which submit catches before mode changes; the
            // browser opens only after a successful start.
            val url = session.telegramStart()
            openInBrowser(context, url)
            // The bot URL is stored so the Telegram card can reopen the bot, and the mode change
            // starts the polling effect in AuthScreen.
            setBot(url)
            onMode(Mode.Telegram)
        }
        "vk", "yandex" -> openExternal(context, session.providerUrl(provider).toString())
    }
}

/** Переключатель «Вход · Регистрация». */
@Composable
private fun Tabs(isRegister: Boolean, onSelect: (Boolean) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, Palette.line, RoundedCornerShape(12.dp))
            .padding(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for ((label, value) in listOf("Вход" to false, "Регистрация" to true)) {
            // A tab is highlighted when its value matches isRegister, so exactly one of the two is
            // active.
            val active = value == isRegister
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = 44.dp)
                    .clip(RoundedCornerShape(9.dp))
                    .background(if (active) Palette.tabActive else Palette.sheet)
                    .clickable { onSelect(value) },
                contentAlignment = Alignment.Center,
            ) {
                Text(label, style = Type.label.copy(color = if (active) Palette.ink else Palette.mist))
            }
        }
    }
}

/** Кнопки соцсетей (показываются только включённые в me.auth). */
@Composable
private fun Providers(me: Me, busy: String?, isRegister: Boolean = false, onProvider: (String) -> Unit) {
    // Keeps only providers enabled in me.auth; the else branch covers "yandex", the last id in the
    // list.
    val active = PROVIDER_TITLES.filter { (id, _) ->
        when (id) {
            "telegram" -> me.auth.telegram
            "vk" -> me.auth.vk
            else -> me.auth.yandex
        }
    }
    // With no enabled provider nothing is drawn at all, including the divider.
    if (active.isEmpty()) return
    // The "or" divider is drawn only when email fields sit above; without them the buttons stand
    // alone.
    if (me.auth.email) {
        Column(Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                HorizontalDivider(Modifier.weight(1f), color = Palette.line)
                Text(if (isRegister) "или зарегистрироваться через" else "или войти через", style = Type.small, modifier = Modifier.padding(horizontal = 10.dp))
                HorizontalDivider(Modifier.weight(1f), color = Palette.line)
            }
            Text("↓", style = Type.body.copy(color = Palette.accent), modifier = Modifier.padding(top = 2.dp))
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        for ((id, title) in active) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Palette.ghost)
                    .clickable(enabled = busy == null) { onProvider(id) }
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AssetSvg("icons/$id.svg", Modifier.size(22.dp))
                Spacer(Modifier.width(10.dp))
                // Only the button whose id equals busy changes its label; the others keep their
                // titles but are not clickable.
                Text(if (busy == id) "Открываю…" else title, style = Type.label.copy(color = Palette.ink, fontSize = 16.sp))
            }
        }
    }
}

/**
 * Строка со ссылками: [parts] идут тройками — текст, текст ссылки, адрес ссылки.
 * Ссылки открываются в браузере.
 */
@Composable
fun LegalLine(vararg parts: String) {
    // The Context used to open URLs, captured once so each link's listener can use it.
    val context = LocalContext.current
    val styles = TextLinkStyles(SpanStyle(color = Palette.accent, textDecoration = TextDecoration.Underline))
    Text(buildAnnotatedString {
        var i = 0
        while (i < parts.size) {
            append(parts[i])
            // A group gets a link only if its URL part exists, e.g. for four parts the fourth is
            // appended as plain trailing text, since 3 + 2 is not below 4.
            if (i + 2 < parts.size) {
                val url = parts[i + 2]
                // The URL string also serves as the annotation tag, and a click opens it in the
                // browser instead of using the default link handler.
                pushLink(LinkAnnotation.Clickable(url, styles, LinkInteractionListener { openInBrowser(context, url) }))
                append(parts[i + 1])
                // pop closes the link span so the text that follows stays plain.
                pop()
            }
            i += 3
        }
    }, style = Type.small)
}
