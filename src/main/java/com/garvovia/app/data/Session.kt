package com.garvovia.app.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Signed-in user state and the authentication calls against the backend.
 */
class Session(context: Context, private val api: Api) {
    private val app = context.applicationContext
    private val prefs: SharedPreferences =
        context.getSharedPreferences("auth", Context.MODE_PRIVATE)

    private val _me = MutableStateFlow<Me?>(null)
    val me: StateFlow<Me?> = _me.asStateFlow()

    /** Load the current user and publish it. */
    suspend fun refresh(): Me? {
        val payload = api.get("/api/me")
        val result = api.decode(Me.serializer(), payload)
        _me.value = result
        return result
    }

    /** Captcha token for auth forms, unless the current state says none is needed. */
    private suspend fun captcha(): String? {
        val current = _me.value
        // A token is requested when no user state is loaded yet; it is skipped only when loaded
        // state says captcha is false.
        if (current != null && !current.captcha) return null
        return Captcha.token(api)
    }

    private fun withCaptcha(body: JsonObject, token: String?): JsonObject {
        if (token == null) return body
        return JsonObject(body + ("captchaToken" to JsonPrimitive(token)))
    }

    suspend fun login(email: String, password: String) {
        val body = buildJsonObject {
            put("email", email.trim())
            put("password", password)
        }
        api.post("/api/auth/login", withCaptcha(body, captcha()))
        refresh()
    }

    suspend fun register(
        email: String,
        password: String,
        birth: JsonObject,
    ) {
        val body = buildJsonObject {
            put("email", email.trim())
            put("password", password)
            put("consent", true)
            put("terms", true)
        }
        // Map plus lets keys from birth replace same-named keys in body.
        val payload = JsonObject(body + birth)
        api.post("/api/auth/register", withCaptcha(payload, captcha()))
        refresh()
    }

    /** Ask for a reset e-mail; true when the server mailed a code to type in the app. */
    suspend fun forgot(email: String): Boolean {
        val body = buildJsonObject { put("email", email.trim()) }
        return api.post("/api/auth/forgot", withCaptcha(body, captcha())).bool("code")
    }

    /** Set a new password with the code from the reset e-mail, which also signs the user in. */
    suspend fun resetByCode(email: String, code: String, password: String) {
        val body = buildJsonObject {
            put("email", email.trim())
            put("code", code)
            put("password", password)
        }
        api.post("/api/auth/reset", body)
        refresh()
    }

    /** Start a Telegram sign-in and return the link the server hands back. */
    suspend fun telegramStart(): String {
        val body = buildJsonObject { put("provider", "telegram") }
        val result = api.post("/api/auth/start", withCaptcha(body, captcha()))
        return str(result, "url")
            ?: throw ApiError(0, "Бот не ответил. Попробуй ещё раз.")
    }

    /** Poll a Telegram sign-in; on "ok" the user is reloaded. */
    suspend fun telegramStatus(): String {
        val result = api.get("/api/auth/telegram/status")
        // A missing state is treated as expired.
        val state = str(result, "state") ?: "expired"
        if (state == "ok") refresh()
        return state
    }

    /**
     * Build the provider sign-in URL, PKCE style: the code verifier stays in
     * local prefs and only its SHA-256 challenge goes out.
     */
    suspend fun providerUrl(provider: String, link: Boolean = false): Uri {
        // Each call overwrites the stored verifier, so only the most recently started provider
        // flow can be finished by finishProvider.
        val verifier = randomToken()
        prefs.edit().putString("verifier", verifier).apply()
        // The challenge is the unpadded URL-safe Base64 of the SHA-256 digest: 32 digest bytes
        // give a 43-character string.
        val challenge = Base64.encodeToString(
            sha256(verifier),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
        )
        val builder = Uri.parse(api.url("/auth/$provider/app")).buildUpon()
            .appendQueryParameter("challenge", challenge)
        // Linking an account sends a server ticket instead of a captcha token.
        if (link) {
            val ticket = api.post("/api/auth/app/ticket")
            val value = str(ticket, "ticket")
                ?: throw ApiError(0, "Не удалось начать привязку")
            builder.appendQueryParameter("ticket", value)
        } else {
            captcha()?.let { builder.appendQueryParameter("captcha", it) }
        }
        return builder.build()
    }

    /**
     * Complete a provider flow from a returned deep link: exchange the code
     * and stored verifier over the API, or surface the error the server sent back.
     */
    suspend fun finishProvider(uri: Uri): String? {
        // An error parameter wins over every other parameter in the link.
        uri.getQueryParameter("error")?.let { return errorText(it) }
        // A link-only result needs no code exchange, so the stored verifier is just dropped.
        if (uri.getQueryParameter("linked") != null) {
            prefs.edit().remove("verifier").apply()
            refresh()
            return null
        }
        val code = uri.getQueryParameter("code") ?: return errorText("error")
        val verifier = prefs.getString("verifier", null) ?: return errorText("error")
        // The verifier is removed before the exchange, so it is single-use even if the post fails.
        prefs.edit().remove("verifier").apply()
        val body = buildJsonObject {
            put("code", code)
            put("verifier", verifier)
        }
        api.post("/api/auth/app", body)
        refresh()
        return null
    }

    private fun errorText(code: String): String = when (code) {
        "taken" -> "Этот аккаунт уже привязан к другому профилю"
        "cancel" -> "Вход отменён"
        else -> "Не удалось войти. Попробуй ещё раз."
    }

    suspend fun logout() {
        try {
            api.post("/api/auth/logout")
        } catch (_: Throwable) {
            // Best-effort: clear local state even when the call fails.
        }
        // Local cookies and state are cleared even if the logout call failed.
        api.cookies.clear()
        api.forget()
        AppNotifications.stop(app)
        refresh()
    }

    /**
     * Keep the profile pointed at the device zone. Profiles with a manually
     * chosen zone are left alone.
     */
    suspend fun syncTimeZone() {
        val user = _me.value?.user ?: return
        val device = TimeZone.getDefault().id
        // Nothing is sent when the zone was chosen by hand or already matches the device.
        if (user.tzManual || user.tz == device) return
        try {
            val body = buildJsonObject {
                put("tz", device)
                put("manual", false)
            }
            api.post("/api/me/tz", body)
            refresh()
        } catch (_: ApiError) {
            // Failures are ignored.
        }
    }

    private fun randomToken(): String {
        val bytes = ByteArray(32)
        // 32 random bytes encode to 43 URL-safe characters without padding.
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(
            bytes,
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
        )
    }

    private fun sha256(text: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
}
