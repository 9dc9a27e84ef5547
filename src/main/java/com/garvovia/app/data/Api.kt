/*
 * Sends all HTTP traffic to the server through one shared OkHttpClient, which adds client,
 * language and currency headers to every request and keeps cookies in a persistent jar. Every
 * request goes through call. It parses the body into a JsonObject, raises ApiError on network,
 * HTTP or decoding failure, and saves successful GET bodies to a per-language file stash. When the
 * connection fails, a GET is answered from that stash, and offline stays true until the next
 * response arrives. The typed helpers load, send and peekAs run kotlinx deserialization on top of
 * get, post and peek.
 */
package com.garvovia.app.data

import android.content.Context
import com.garvovia.app.BuildConfig
import com.garvovia.app.ui.components.PayCurrency
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.time.LocalDate
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.serializer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Единственное окно в сервер: один общий OkHttpClient с постоянной банкой для кук.
 *
 * Интернета нет — отвечаем тем, что приложение помнило в прошлый раз, и
 * объявляем в [offline], что показан не свежий ответ.
 */
class Api(context: Context) {

    /** URL сервера. */
    var baseUrl: String = "https://app-server.example"

    /** Последние ответы GET-запросов — на случай, когда сети нет. */
    private val stash = File(context.filesDir, "api-cache").also { it.mkdirs() }

    /** true — последний запрос не дошёл до сервера. */
    private val _offline = MutableStateFlow(false)
    /**
     * Read-only view for the UI. It is set to true on a connection IOException and back to false
     * as soon as any response arrives, even one with an error status.
     */
    val offline: StateFlow<Boolean> = _offline.asStateFlow()

    val cookies = PersistentCookieJar(context)

    /**
     * One configuration is shared by call, peek and decode, so cached and live bodies decode the
     * same way.
     */
    val json = Json {
        ignoreUnknownKeys = true   // новые поля в ответе не ломают старое приложение
        // Absent keys leave nullable fields at null, and coerceInputValues replaces nulls or
        // unknown enum values with property defaults.
        explicitNulls = false
        coerceInputValues = true
    }

    /**
     * The interceptor runs on every request, so the headers carry Lang.code and PayCurrency.code
     * at the moment of sending, not at construction.
     */
    val http: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(cookies)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(100, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .header("User-Agent", "GarvoviaAndroid/${BuildConfig.VERSION_NAME}")
                    .header("Accept", "application/json")
                    .header("Accept-Language", Lang.code)
                    .header("X-Garvovia-Client", "android")
                    .header("X-Pay-Currency", PayCurrency.code)
                    .build(),
            )
        }
        .build()

    /** Имена статиков, запечённых в APK (assets/static и assets/static/v2). */
    private val bundled: Set<String> = runCatching {
        // Any listing failure falls back to an empty set, which simply routes every static path to
        // the server.
        val root = context.assets.list("static").orEmpty()
        val v2 = context.assets.list("static/v2").orEmpty().map { "v2/$it" }
        (root.toList() + v2).toSet()
    }.getOrDefault(emptySet())

    /**
     * The constructor context is not kept, so cacheBytes reads cacheDir through this reference.
     */
    private val appContext = context.applicationContext

    /**
     * Deletes only the stash files; cookies and the image cache stay.
     */
    fun forget() {
        stash.listFiles()?.forEach { it.delete() }
    }

    fun url(path: String): String = when {
        path.startsWith("http") -> path
        // статика, запечённая в APK, берётся оттуда, а не с сервера
        path.startsWith("/static/") -> {
            val name = path.removePrefix("/static/").substringBefore('?')
            if (name in bundled) "file:///android_asset/static/$name" else baseUrl + path
        }
        else -> baseUrl + path
    }

    /**
     * Walks both directories recursively and adds up the sizes of regular files only.
     */
    fun cacheBytes(): Long =
        listOf(stash, File(appContext.cacheDir, "image_cache")).sumOf { it.walkTopDown().filter(File::isFile).sumOf(File::length) }

    /**
     * Прогрев: по очереди запрашивает основные разделы, чтобы их ответы легли
     * в кэш. Ошибки игнорируются.
     */
    suspend fun warmUp() {
        // ISO date from the device's default zone, taken once so that every dated path uses the
        // same day.
        val today = LocalDate.now().toString()
        // Requests run one after another. Statuses 401, 402 and 403 are accepted, so their bodies
        // are stashed too. Any other failure is swallowed per path, so one broken section does not
        // stop the rest.
        listOf(
            "/api/moon/today?tz=${TimeZone.getDefault().id}",
            "/api/moon/horoscope?date=$today",
            "/api/practices",
            "/api/practices/today?date=$today",
            "/api/sleep",
            "/api/tools",
            "/api/blog",
            "/api/tarot/day?date=$today",
            "/api/runes?date=$today",
            "/api/digests",
            "/api/astrology/sky",
        ).forEach { runCatching { get(it, accept = setOf(401, 402, 403)) } }
    }

    /**
     * accept lists non-success statuses that should return the parsed body instead of throwing.
     */
    suspend fun get(path: String, accept: Set<Int> = emptySet()): JsonObject =
        call(Request.Builder().url(url(path)).get().build(), accept)

    /**
     * With no body, "{}" is sent. POST answers are never stashed, so they have no offline
     * fallback.
     */
    suspend fun post(path: String, body: JsonObject = JsonObject(emptyMap())): JsonObject =
        call(
            Request.Builder()
                .url(url(path))
                .post(body.toString().toRequestBody(JSON_TYPE))
                .build(),
        )

    /** Загружает путь и декодирует ответ в тип T. */
    suspend inline fun <reified T> load(path: String): T = decode(serializer<T>(), get(path))

    /** Закэшированный прошлый ответ по пути или null — синхронно, для мгновенной первой отрисовки тяжёлых вкладок. */
    fun peek(path: String): JsonObject? {
        // Builds the same GET request that call builds, so the stash key matches the stored file.
        val file = stashOf(Request.Builder().url(url(path)).get().build())
        file.takeIf { it.isFile } ?: return null
        // Unreadable or non-object content yields null instead of an exception.
        return runCatching { json.parseToJsonElement(file.readText()).jsonObject }.getOrNull()
    }

    /** То же, что [peek], но уже в типе dto. Битый кэш просто пропускаем. */
    inline fun <reified T> peekAs(path: String): T? {
        val element = peek(path) ?: return null
        return runCatching { json.decodeFromJsonElement(serializer<T>(), element) }.getOrNull()
    }

    /** Отправляет body (сериализуемый объект) и декодирует ответ через deserializer. */
    suspend inline fun <T, reified B> decodePost(deserializer: DeserializationStrategy<T>, path: String, body: B): T =
        decode(deserializer, post(path, json.encodeToJsonElement(serializer<B>(), body).jsonObject))

    suspend inline fun <reified T> send(path: String, body: JsonObject = JsonObject(emptyMap())): T =
        decode(serializer<T>(), post(path, body))

    /**
     * Serialization errors are IllegalArgumentException subtypes. Each one becomes an ApiError
     * with code 0 and at most 200 characters of the cause.
     */
    fun <T> decode(deserializer: DeserializationStrategy<T>, element: JsonElement): T = try {
        json.decodeFromJsonElement(deserializer, element)
    } catch (e: IllegalArgumentException) {
        throw ApiError(0, "Не удалось прочитать ответ сервера. Обнови приложение. (${e.message?.take(200).orEmpty()})")
    }

    private suspend fun call(req: Request, accept: Set<Int> = emptySet()): JsonObject {
        val response = try {
            http.newCall(req).await()
        } catch (e: IOException) {
            // The flag is raised before the fallback, so even a cached answer is marked as stale.
            _offline.value = true
            // в дороге — показываем ту же вкладку, какой она была в прошлый раз
            return (if (req.method == "GET") stashOf(req) else null)
                ?.takeIf(File::isFile)
                ?.let { withContext(Dispatchers.IO) { json.parseToJsonElement(it.readText()).jsonObject } }
                ?: throw ApiError(0, "Нет связи с сервером. Проверь интернет и попробуй ещё раз.")
        }
        _offline.value = false
        val text = try {
            // use closes the response even if reading fails; a missing body becomes an empty
            // string.
            withContext(Dispatchers.IO) { response.use { it.body?.string().orEmpty() } }
        } catch (e: IOException) {
            throw ApiError(0, "Нет связи с сервером. Проверь интернет и попробуй ещё раз.")
        }
        // A non-JSON or non-object body gives null; on success that means an empty object is
        // returned.
        val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
        // Example: a 403 with accept {403} falls through and returns the body. A 500 throws with
        // the server's "error" text or the generic message, plus the "field" value.
        if (!response.isSuccessful && response.code !in accept) {
            throw ApiError(response.code, obj?.str("error") ?: "Сервер ответил ошибкой ${response.code}. Попробуй позже.", obj?.str("field"))
        }
        // вкладка, хоть раз увиденная вживую, в следующий раз откроется и в дороге
        if (req.method == "GET" && obj != null) {
            // Write failures are ignored. Each successfully parsed GET overwrites the previous
            // copy for its key.
            withContext(Dispatchers.IO) { runCatching { stashOf(req).writeText(text) } }
        }
        return obj ?: JsonObject(emptyMap())
    }

    /** Имя файла в кэше — от языка и пути: смена локали не покажет чужое. */
    private fun stashOf(req: Request): File {
        // The key is the SHA-1 of the language code, "|" and the URL with baseUrl removed, written
        // as 40 hex characters.
        val key = MessageDigest.getInstance("SHA-1")
            .digest((Lang.code + "|" + req.url.toString().removePrefix(baseUrl)).toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(stash, key)
    }

    companion object {
        private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
