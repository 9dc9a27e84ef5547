// Stand-in for the app's backend HTTP server (used by tests and the start run only).
// Plain JDK HttpServer, in-memory state, JSON via kotlinx.serialization.json.
package com.garvovia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.*
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.Executors

class StubServer private constructor(private val http: HttpServer) {
    companion object {
        fun start(): StubServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            val s = StubServer(http)
            http.createContext("/") { ex -> s.handle(ex) }
            http.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
            http.start()
            return s
        }
    }

    val url: String = "http://127.0.0.1:${http.address.port}"

    fun stop() = http.stop(0)

    // ---- test-only hooks -------------------------------------------------------------------
    @Volatile var failAll: Boolean = false
    /** The status failAll answers with (500 unless a test asks for 401, 402…). */
    @Volatile var failStatus: Int = 500

    fun markPaid(orderId: String): Unit = synchronized(lock) {
        val o = orders[orderId] ?: error("no order $orderId")
        if (!o.paid) { o.paid = true; applyOrder(o) }
    }

    fun orders(): List<String> = synchronized(lock) { orders.keys.toList() }

    /** The currency (X-Pay-Currency) the app sent with an order. */
    fun orderCurrency(orderId: String): String? = synchronized(lock) { orders[orderId]?.currency }

    fun addInboxItem(email: String, text: String, path: String): Unit = synchronized(lock) {
        val u = userByEmail(email) ?: error("no user $email")
        u.inbox += InboxItem((++seq).toString(), text, path)
    }

    fun createUser(email: String, password: String, name: String = "Анна", birthDate: String = "15.03.1990", gender: String = "f"): Unit =
        synchronized(lock) {
            val u = newUser(email.trim().lowercase(), "email", name)
            u.password = password; u.birthDate = birthDate.ifEmpty { null }; u.gender = gender; u.cityId = 1
        }

    fun markDeleted(email: String): Unit = synchronized(lock) {
        val u = userByEmail(email) ?: error("no user $email")
        u.deletedAt = now()
    }

    fun setLatestVersion(code: Int) { latestVersion = code }

    fun requests(): List<String> = synchronized(lock) { log.toList() }

    // ---- state -----------------------------------------------------------------------------
    internal val lock = Any()
    internal var seq = 100
    internal var latestVersion = 169
    internal val log = mutableListOf<String>()
    internal val users = LinkedHashMap<String, User>()
    internal val sessions = HashMap<String, Sess>()
    internal val reports = LinkedHashMap<String, Report>()
    internal val orders = LinkedHashMap<String, Order>()
    internal val authCodes = HashMap<String, Pair<String, String>>()   // code -> (challenge, userId)
    internal val tickets = HashMap<String, String>()                   // ticket -> userId
    internal val tgLogins = HashMap<String, String?>()                 // token -> confirmed telegram id or null
    internal val rnd = SecureRandom()

    internal fun nextId(prefix: String) = prefix + (++seq)
    internal fun token(n: Int = 16) = (1..n).map { "abcdefghijkmnpqrstuvwxyz23456789"[rnd.nextInt(32)] }.joinToString("")
    internal fun userByEmail(e: String) = users.values.firstOrNull { it.email.equals(e.trim(), true) }

    internal fun newUser(email: String?, provider: String, name: String): User {
        val u = User(nextId("u"), email, name, provider)
        users[u.id] = u
        return u
    }

    // ---- HTTP plumbing ---------------------------------------------------------------------
    private fun handle(ex: HttpExchange) {
        val res = try {
            val raw = ex.requestURI.rawQuery
            val path = ex.requestURI.rawPath.let { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
            synchronized(lock) { log += ex.requestMethod + " " + ex.requestURI.rawPath + (raw?.let { "?$it" } ?: "") }
            val bodyText = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            if (failAll) err(failStatus, "Сервер временно недоступен")
            else {
                val body = try { Json.parseToJsonElement(bodyText) as? JsonObject } catch (_: Exception) { null } ?: JsonObject(emptyMap())
                val sid = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
                    .map { it.trim() }.firstOrNull { it.startsWith("sid=") }?.substring(4)
                val req = Req(ex.requestMethod.uppercase(), path, parseQuery(raw), body, ex.requestHeaders.getFirst("Range"), sid)
                req.currency = ex.requestHeaders.getFirst("X-Pay-Currency")
                synchronized(lock) {
                    if (req.sid != null && sessions[req.sid] == null) req.sid = null
                    val r = route(req)
                    if (req.newSid != null) r.headers["Set-Cookie"] = "sid=${req.newSid}; Path=/; HttpOnly"
                    r
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            err(500, "Внутренняя ошибка стенда: ${e.message}")
        }
        try {
            res.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.responseHeaders.set("Content-Type", res.type)
            val head = ex.requestMethod.equals("HEAD", true)
            if (res.bytes.isEmpty() || head) ex.sendResponseHeaders(res.status, -1)
            else { ex.sendResponseHeaders(res.status, res.bytes.size.toLong()); ex.responseBody.write(res.bytes) }
        } finally { ex.close() }
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('='); val v = it.substringAfter('=', "")
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun route(r: Req): Res =
        routeAccount(r) ?: routeFiles(r) ?: routeReports(r) ?: routeTarot(r) ?: routeDaily(r) ?: routeShop(r)
        ?: err(404, "Не найдено")

    // ---- session helpers -------------------------------------------------------------------
    internal fun sessionOf(r: Req, create: Boolean): Sess? {
        r.sid?.let { sessions[it] }?.let { return it }
        if (!create) return null
        val s = Sess(token(24)); sessions[s.id] = s; r.sid = s.id; r.newSid = s.id
        return s
    }

    internal fun userOf(r: Req): User? = r.sid?.let { sessions[it] }?.userId?.let { users[it] }

    internal fun signIn(r: Req, u: User) {
        val s = Sess(token(24)); s.userId = u.id; sessions[s.id] = s
        r.sid?.let { sessions.remove(it) }
        r.sid = s.id; r.newSid = s.id
    }

    internal fun newOrder(r: Req, u: User?, what: String, ref: String, amount: Int, extra: JsonObject = r.body): Res {
        val o = Order(nextId("o"), u?.id, what, ref, amount, extra, now())
        o.currency = r.currency
        orders[o.id] = o
        return ok("orderId" to o.id, "paid" to false, "paymentUrl" to "$url/stub/pay/${o.id}")
    }
}

// ---- model ---------------------------------------------------------------------------------
internal class Sess(val id: String) { var userId: String? = null; var tgToken: String? = null }

internal class InboxItem(val id: String, val text: String, val path: String)
internal class DiaryRec(val mood: Int, val energy: Int, val tag: String?, val note: String)
internal class Dream(val text: String, val answer: String, val at: String)
internal class TicketMsg(val from: String, val text: String, val at: String)
internal class Ticket(val id: String, val subject: String) {
    var status = "new"; var unread = false; var updatedAt = now(); val messages = mutableListOf<TicketMsg>()
}
internal class Gift(val id: String, val code: String, val title: String, val to: String?)
internal class Cert(val code: String, val title: String, val module: String?)

internal class User(val id: String, var email: String?, var name: String, var provider: String) {
    var password: String? = null
    var birthDate: String? = null; var birthTime: String? = null; var cityId: Int? = null
    var utcOffset: Double? = null; var gender: String? = null
    var tz = "Europe/Moscow"; var tzManual = false
    var avatarKind: String? = null; var avatarId: String? = null; var avatarV = 0L; var photo: ByteArray? = null
    var hideYear = false; var hideHero = false
    val links = linkedMapOf<String, Boolean>()
    var telegramId: String? = null; var telegramUser: String? = null
    var plusUntil: OffsetDateTime? = null; var plusPlan: String? = null; var plusGifts = 0
    var promo: String? = null; val certs = mutableListOf<Cert>()
    var deletedAt: OffsetDateTime? = null
    var emailPending: String? = null; var emailCode: String? = null; var emailVerified = true
    var resetCode: String? = null; val mail = mutableListOf<String>()   // letters shown at /stub/mail
    var energyUntil: OffsetDateTime? = null
    val diary = sortedMapOf<String, DiaryRec>()
    val done = mutableListOf<Pair<String, String>>()            // practiceId, date
    val journal = mutableListOf<Triple<String, String, String>>() // practiceId, date, text
    val tarotDays = sortedMapOf<String, JsonObject>()
    val dreams = mutableListOf<Dream>()
    val tickets = mutableListOf<Ticket>()
    val gifts = mutableListOf<Gift>()
    val inbox = mutableListOf<InboxItem>()
    val life = mutableMapOf<String, Pair<String, String>>()
    val aiDone = mutableMapOf<String, String>()                   // "tool/id" -> text
    val aiOpen = mutableSetOf<String>()
    val aiWriting = mutableSetOf<String>()                        // "tool/id" asked for, written by the next GET
    val asks = mutableListOf<Triple<String, String, String>>()   // q, a, at
    var askBalance = 0
    val plus get() = plusUntil?.isAfter(now()) == true
    val hasBirth get() = birthDate != null
}

internal class Report(val id: String, val owner: String?, val kind: String, val input: JsonObject, val createdAt: OffsetDateTime) {
    var open = false
    var tier: String? = null
}

internal class Order(
    val id: String, val owner: String?, val what: String, val ref: String, val amount: Int,
    val extra: JsonObject, val createdAt: OffsetDateTime,
) { var paid = false; var currency: String? = null }

internal class Req(
    val method: String, val path: String, val query: Map<String, String>, val body: JsonObject,
    val range: String?, var sid: String?,
) {
    var newSid: String? = null
    var currency: String? = null
    private var groups: List<String> = emptyList()
    /** Matches method + path regex (anchored); captured groups go to [g]. */
    fun m(meth: String, pattern: String): Boolean {
        if (meth != method && !(meth == "GET" && method == "HEAD")) return false
        val mr = regexCache.getOrPut(pattern) { Regex(pattern) }.matchEntire(path) ?: return false
        groups = mr.groupValues.drop(1); return true
    }
    fun g(i: Int) = groups[i]
    fun q(k: String) = query[k]?.takeIf { it.isNotEmpty() }
    fun s(k: String, o: JsonObject = body): String? = (o[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
    fun i(k: String): Int? = s(k)?.toDoubleOrNull()?.toInt()
    fun b(k: String): Boolean? = (body[k] as? JsonPrimitive)?.booleanOrNull
    fun arr(k: String): List<JsonElement> = (body[k] as? JsonArray).orEmpty()
    fun o(k: String): JsonObject? = body[k] as? JsonObject

    companion object { val regexCache = HashMap<String, Regex>() }
}

internal class Res(val status: Int, val type: String, val bytes: ByteArray) { val headers = linkedMapOf<String, String>() }

// ---- JSON helpers --------------------------------------------------------------------------
internal fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(v.map { j(it) })
    is Array<*> -> JsonArray(v.map { j(it) })
    is Pair<*, *> -> j(listOf(v.first, v.second))
    else -> JsonPrimitive(v.toString())
}

internal fun o(vararg p: Pair<String, Any?>): JsonObject = JsonObject(p.filter { it.second != null }.associate { it.first to j(it.second) })
internal fun ok(vararg p: Pair<String, Any?>): Res = json(200, o(*p))
internal fun json(status: Int, e: JsonElement) = Res(status, "application/json; charset=utf-8", e.toString().toByteArray())
internal fun err(status: Int, msg: String, field: String? = null) = json(status, o("error" to msg, "field" to field))
internal fun needLogin() = err(401, "Нужен вход в аккаунт")
internal fun html(status: Int, body: String) =
    Res(status, "text/html; charset=utf-8", "<!doctype html><html><head><meta charset=\"utf-8\"><title>Garvovia</title></head><body>$body</body></html>".toByteArray())

internal val MSK: ZoneOffset = ZoneOffset.ofHours(3)
internal fun now(): OffsetDateTime = OffsetDateTime.now(MSK).truncatedTo(ChronoUnit.SECONDS)
internal fun ts(t: OffsetDateTime): String = t.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
internal fun today(): LocalDate = LocalDate.now(MSK)
internal fun dateParam(r: Req): LocalDate = r.q("date")?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: today()
