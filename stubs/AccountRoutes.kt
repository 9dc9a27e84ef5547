// Stand-in for the app's backend server (used by tests and the start run only):
// /api/me, sign-in (email, Telegram bot, VK/Yandex PKCE pages), profile edits, geo, items.
package com.garvovia.stubs

import kotlinx.serialization.json.*
import java.security.MessageDigest
import java.util.Base64

internal val FEATURES = listOf("ask_stars", "astrology", "tarot", "practices", "mood_diary", "notifications", "runes", "dreams")
internal val PROVIDERS = listOf("telegram", "vk", "yandex")
internal val PROMOS = mapOf("GARV10" to 10, "GARV20" to 20, "GARV50" to 50)

internal fun StubServer.birthJson(u: User): JsonObject? {
    val bd = u.birthDate ?: return null
    return o("name" to u.name, "birthDate" to bd, "birthTime" to u.birthTime, "timeUnknown" to (u.birthTime == null),
        "city" to Calc.city(u.cityId)?.let { cityJson(it) }, "utcOffset" to u.utcOffset, "gender" to u.gender)
}

internal fun cityJson(c: Calc.City) = o("id" to c.id, "name" to c.name, "region" to c.region, "country" to c.country, "label" to c.label)

internal fun StubServer.userJson(u: User): JsonObject = o(
    "name" to u.name, "provider" to u.provider, "email" to u.email, "emailVerified" to u.emailVerified,
    "verifyNeeded" to (u.emailPending != null || !u.emailVerified), "needEmail" to (u.email == null && u.emailPending == null), "emailPending" to u.emailPending,
    "hasPassword" to (u.password != null), "username" to u.telegramUser, "birth" to birthJson(u), "gender" to u.gender,
    "needGender" to (u.gender == null), "tz" to u.tz, "tzManual" to u.tzManual,
    "promo" to u.promo?.let { o("code" to it, "discount" to (PROMOS[it] ?: 0), "title" to "Промокод $it") },
    "certs" to u.certs.map { o("code" to it.code, "title" to it.title, "only" to it.module?.let { m -> o("module" to m) }, "used" to false, "image" to "/static/gift.webp") },
    "telegram" to o("linked" to (u.telegramId != null), "username" to (u.telegramUser ?: "")),
    "links" to PROVIDERS.associateWith { u.links[it] == true },
    "plus" to o("active" to u.plus, "until" to u.plusUntil?.let { ts(it) }, "plan" to u.plusPlan, "gifts" to u.plusGifts, "discount" to if (u.plus) 30 else 0),
    "avatar" to (u.avatarKind?.let { o("kind" to it, "id" to u.avatarId, "v" to u.avatarV) } ?: o("kind" to "letter")),
    "home" to o("hideHero" to u.hideHero, "hideYear" to u.hideYear),
)

internal fun StubServer.meJson(r: Req): JsonObject {
    val u = userOf(r)
    val items = u?.let { itemsOf(it, null) }.orEmpty()
    return o(
        "user" to (u?.let { userJson(it) } ?: JsonNull),
        "deleted" to u?.deletedAt?.let { o("name" to u.name, "at" to ts(it), "purgeAt" to ts(it.plusDays(7))) },
        "auth" to o("email" to true, "reset" to true, "telegram" to true, "vk" to true, "yandex" to true),
        "captcha" to false, "ai" to true, "features" to FEATURES, "canLinkTelegram" to (u != null && u.telegramId == null),
        "canLink" to PROVIDERS.associateWith { u != null && u.links[it] != true },
        "items" to items.take(5), "itemsTotal" to items.size,
    )
}

/** Validates and stores BirthState.toJson() keys on a user; returns an error response or null. */
internal fun StubServer.applyBirth(r: Req, u: User, body: JsonObject = r.body): Res? {
    val e = birthError(r, body)
    if (e != null) return e
    r.s("name", body)?.trim()?.takeIf { it.isNotEmpty() }?.let { u.name = it }
    u.birthDate = Calc.dotted(Calc.date(r.s("birthDate", body))!!)
    u.birthTime = if ((body["timeUnknown"] as? JsonPrimitive)?.booleanOrNull == true) null else r.s("birthTime", body)
    r.s("cityId", body)?.toDoubleOrNull()?.toInt()?.let { id -> u.cityId = id; u.utcOffset = null; if (!u.tzManual) u.tz = Calc.city(id)!!.tz }
    r.s("utcOffset", body)?.toDoubleOrNull()?.let { u.utcOffset = it; u.cityId = null }
    r.s("gender", body)?.let { u.gender = it }
    return null
}

internal fun birthError(r: Req, body: JsonObject, needName: Boolean = true): Res? {
    val name = r.s("name", body)?.trim().orEmpty()
    if (needName && name.isEmpty()) return err(400, "Укажи имя", "name")
    if (name.length > 60) return err(400, "Имя слишком длинное", "name")
    if (r.s("birthDate", body).isNullOrBlank()) return err(400, "Укажи дату рождения", "date")
    if (Calc.date(r.s("birthDate", body)) == null) return err(400, "Проверь дату рождения: нужен формат ДД.ММ.ГГГГ", "date")
    val unknown = (body["timeUnknown"] as? JsonPrimitive)?.booleanOrNull == true
    if (!unknown && r.s("birthTime", body) != null && !Calc.validTime(r.s("birthTime", body))) return err(400, "Проверь время рождения", "time")
    val cid = r.s("cityId", body)
    if (cid != null && Calc.city(cid.toDoubleOrNull()?.toInt()) == null) return err(400, "Выбери город из списка подсказок", "place")
    val off = r.s("utcOffset", body)
    if (off != null && (off.toDoubleOrNull() ?: 99.0).let { it < -12 || it > 14 }) return err(400, "Проверь часовой пояс", "place")
    val g = r.s("gender", body)
    if (g != null && g !in setOf("m", "f")) return err(400, "Выбери пол", "gender")
    return null
}

internal fun b64url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
internal fun sha256(s: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())

internal fun StubServer.routeAccount(r: Req): Res? {
    val u = userOf(r)
    return when {
        r.m("GET", "/api/me") -> json(200, meJson(r))
        r.m("GET", "/api/captcha") -> err(404, "Капча отключена")
        r.m("POST", "/api/auth/login") -> {
            val email = r.s("email")?.trim().orEmpty()
            if (email.isEmpty()) return err(400, "Укажи email", "email")
            if (r.s("password").isNullOrEmpty()) return err(400, "Укажи пароль", "password")
            val found = userByEmail(email) ?: return err(401, "Нет аккаунта с таким email", "email")
            if (found.password != r.s("password")) return err(401, "Неверный пароль", "password")
            signIn(r, found); ok("ok" to true)
        }
        r.m("POST", "/api/auth/register") -> {
            val email = r.s("email")?.trim()?.lowercase().orEmpty()
            if (!Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""").matches(email)) return err(400, "Проверь email", "email")
            if ((r.s("password")?.length ?: 0) < 6) return err(400, "Пароль — не короче 6 символов", "password")
            if (userByEmail(email) != null) return err(409, "Этот email уже зарегистрирован", "email")
            if (r.b("consent") == false || r.b("terms") == false) return err(400, "Нужно согласие с условиями")
            birthError(r, r.body)?.let { return it }
            val nu = newUser(email, "email", r.s("name")!!.trim())
            nu.password = r.s("password")
            applyBirth(r, nu)
            signIn(r, nu); ok("ok" to true)
        }
        r.m("POST", "/api/auth/forgot") -> {
            val email = r.s("email")?.trim().orEmpty()
            if (!email.contains('@')) return err(400, "Проверь email", "email")
            userByEmail(email)?.let { it.resetCode = "%06d".format(rnd.nextInt(1000000)); it.mail += "Код для сброса пароля: ${it.resetCode}" }
            ok("ok" to true, "sent" to true, "code" to true)
        }
        r.m("POST", "/api/auth/reset") -> {
            val ru = userByEmail(r.s("email").orEmpty()) ?: return err(400, "Проверь email", "email")
            if (ru.resetCode == null || r.s("code")?.trim() != ru.resetCode) return err(400, "Неверный код", "code")
            if ((r.s("password")?.length ?: 0) < 6) return err(400, "Пароль — не короче 6 символов", "password")
            ru.password = r.s("password"); ru.resetCode = null; signIn(r, ru); ok("ok" to true)
        }
        r.m("GET", "/stub/mail") -> {
            val mu = userByEmail(r.q("email").orEmpty()) ?: users.values.firstOrNull { it.emailPending.equals(r.q("email"), true) }
            html(200, "<h1>Почта ${r.q("email").orEmpty()}</h1>" + mu?.mail.orEmpty().reversed().joinToString("") { "<p>$it</p>" })
        }
        r.m("POST", "/api/auth/password") -> {
            val me = u ?: return needLogin()
            if (me.password != null && me.password != r.s("current")) return err(400, "Неверный текущий пароль", "password")
            if ((r.s("password")?.length ?: 0) < 6) return err(400, "Пароль — не короче 6 символов", "password")
            me.password = r.s("password"); ok("ok" to true)
        }
        r.m("POST", "/api/auth/logout") -> { r.sid?.let { sessions.remove(it) }; ok("ok" to true).also { it.headers["Set-Cookie"] = "sid=; Path=/; Max-Age=0" } }
        r.m("POST", "/api/auth/verify") -> {
            val me = u ?: return needLogin()
            val code = r.s("code").orEmpty()
            if (me.emailCode == null || code != me.emailCode) return err(400, "Неверный код", "code")
            me.email = me.emailPending; me.emailPending = null; me.emailCode = null; me.emailVerified = true
            ok("ok" to true)
        }
        r.m("POST", "/api/auth/verify/resend") -> {
            val me = u ?: return needLogin()
            me.emailCode?.let { me.mail += "Код подтверждения для ${me.emailPending}: $it" }
            ok("email" to (me.emailPending ?: me.email))
        }
        r.m("POST", "/api/auth/start") -> {
            val provider = r.s("provider") ?: "telegram"
            if (provider != "telegram") return err(400, "Неизвестный способ входа")
            val s = sessionOf(r, true)!!
            val t = token(20); s.tgToken = t; tgLogins[t] = null
            ok("url" to "$url/stub/telegram?token=$t", "bot_url" to "$url/stub/telegram?token=$t")
        }
        r.m("GET", "/api/auth/telegram/status") -> {
            val s = sessionOf(r, false); val t = s?.tgToken
            when {
                s == null || t == null || t !in tgLogins -> ok("state" to "expired")
                tgLogins[t] == null -> ok("state" to "wait")
                else -> {
                    val tg = tgLogins.remove(t)!!; s.tgToken = null
                    val tu = users.values.firstOrNull { it.telegramId == tg }
                        ?: newUser(null, "telegram", "Гость").also { it.telegramId = tg; it.telegramUser = "user$tg"; it.links["telegram"] = true }
                    signIn(r, tu); ok("state" to "ok")
                }
            }
        }
        r.m("GET", "/stub/telegram") -> {
            r.q("link")?.let { lt ->
                val lu = tickets.remove(lt)?.let { users[it] } ?: return html(404, "<p>Ссылка устарела.</p>")
                lu.telegramId = lu.telegramId ?: (++seq).toString(); lu.telegramUser = lu.telegramUser ?: "user${lu.telegramId}"; lu.links["telegram"] = true
                return html(200, "<h1>Garvovia bot</h1><p>Telegram привязан. Вернитесь в приложение.</p>")
            }
            val t = r.q("token")
            if (t == null || t !in tgLogins) html(404, "<p>Ссылка устарела.</p>")
            else { if (tgLogins[t] == null) tgLogins[t] = (++seq).toString(); html(200, "<h1>Garvovia bot</h1><p>Вход подтверждён. Вернитесь в приложение.</p>") }
        }
        r.m("GET", "/auth/(telegram|vk|yandex)/app") -> {
            val provider = r.g(0)
            val ch = r.q("challenge") ?: return redirect("com.garvovia.app:/auth?error=error")
            val ticket = r.q("ticket")
            if (ticket != null) {
                val tu = tickets.remove(ticket)?.let { users[it] } ?: return redirect("com.garvovia.app:/auth?error=error")
                val other = users.values.firstOrNull { it !== tu && it.links[provider] == true && it.id.startsWith("u") && it.provider == provider }
                if (other != null) return redirect("com.garvovia.app:/auth?error=taken")
                tu.links[provider] = true
                if (provider == "telegram") { tu.telegramId = tu.telegramId ?: (++seq).toString() }
                return redirect("com.garvovia.app:/auth?linked=1")
            }
            val code = token(24)
            authCodes[code] = ch to provider
            redirect("com.garvovia.app:/auth?code=$code")
        }
        r.m("POST", "/api/auth/app") -> {
            val code = r.s("code").orEmpty(); val verifier = r.s("verifier").orEmpty()
            val (ch, provider) = authCodes.remove(code) ?: return err(400, "Код входа устарел, попробуй ещё раз")
            if (b64url(sha256(verifier)) != ch) return err(400, "Проверка входа не прошла, попробуй ещё раз")
            val pu = users.values.firstOrNull { it.provider == provider && it.links[provider] == true }
                ?: newUser(null, provider, if (provider == "vk") "Гость VK" else "Гость Яндекса").also { it.links[provider] = true }
            signIn(r, pu); ok("ok" to true)
        }
        r.m("POST", "/api/auth/app/ticket") -> { val me = u ?: return needLogin(); val t = token(20); tickets[t] = me.id; ok("ticket" to t) }

        // ---- profile ----
        r.m("POST", "/api/me/birth") -> { val me = u ?: return needLogin(); applyBirth(r, me) ?: ok("ok" to true) }
        r.m("POST", "/api/me/home") -> {
            val me = u ?: return needLogin()
            r.b("hideYear")?.let { me.hideYear = it }; r.b("hideHero")?.let { me.hideHero = it }; ok("ok" to true)
        }
        r.m("POST", "/api/me/promo") -> {
            val me = u ?: return needLogin()
            val code = r.s("code")?.trim()?.uppercase().orEmpty()
            val gift = users.values.flatMap { it.gifts }.firstOrNull { it.code == code }
            when {
                code.isEmpty() -> { me.promo = null; ok("ok" to true) }
                gift != null -> {
                    val module = gift.id.substringBefore(':').takeIf { it != "plus-year" }
                    if (me.certs.none { it.code == code }) me.certs += Cert(code, gift.title, module)
                    if (module == null) { me.plusUntil = now().plusYears(1); me.plusPlan = "year" }
                    ok("cert" to o("title" to gift.title, "only" to module?.let { o("module" to it) }))
                }
                code in PROMOS -> { me.promo = code; ok("ok" to true) }
                else -> err(404, "Такого промокода нет")
            }
        }
        r.m("POST", "/api/me/avatar") -> {
            val me = u ?: return needLogin()
            val preset = r.s("preset"); val photo = r.s("photo")
            when {
                preset != null -> { if (preset !in AVATARS.map { it.first }) return err(400, "Нет такой картинки"); me.avatarKind = "preset"; me.avatarId = preset }
                photo != null -> {
                    val bytes = runCatching { Base64.getDecoder().decode(photo.substringAfter(",")) }.getOrNull() ?: return err(400, "Не удалось прочитать фото")
                    me.photo = bytes; me.avatarKind = "photo"; me.avatarId = null
                }
                else -> { me.avatarKind = null; me.avatarId = null }
            }
            me.avatarV++; ok("ok" to true)
        }
        r.m("GET", "/api/avatars") -> ok("avatars" to AVATARS.map { (id, t, c) ->
            o("id" to id, "title" to t, "svg" to """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 100 100"><circle cx="50" cy="50" r="45" fill="$c"/></svg>""") })
        r.m("POST", "/api/me/telegram/link") -> { val me = u ?: return needLogin(); val t = token(20); tickets[t] = me.id; ok("url" to "$url/stub/telegram?link=$t") }
        r.m("POST", "/api/me/telegram/unlink") -> { val me = u ?: return needLogin(); me.telegramId = null; me.links.remove("telegram"); ok("ok" to true) }
        r.m("POST", "/api/me/links/unlink") -> { val me = u ?: return needLogin(); me.links.remove(r.s("provider").orEmpty()); ok("ok" to true) }
        r.m("POST", "/api/me/email") -> {
            val me = u ?: return needLogin()
            val email = r.s("email")?.trim()?.lowercase().orEmpty()
            if (!Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""").matches(email)) return err(400, "Проверь email", "email")
            userByEmail(email)?.takeIf { it !== me }?.let { return err(409, "Этот email уже занят", "email") }
            if (me.password != null) { if (r.s("current") != me.password) return err(400, "Неверный пароль", "password") }
            else { if ((r.s("password")?.length ?: 0) < 6) return err(400, "Пароль — не короче 6 символов", "password"); me.password = r.s("password") }
            if (me.email == null) { me.email = email; me.emailVerified = true; ok("ok" to true) }
            else { me.emailPending = email; me.emailCode = "%06d".format(rnd.nextInt(1000000)); me.mail += "Код подтверждения для $email: ${me.emailCode}"; ok("pending" to email) }
        }
        r.m("POST", "/api/me/tz") -> {
            val me = u ?: return needLogin()
            val tz = r.s("tz") ?: return err(400, "Нет часового пояса")
            if (runCatching { java.time.ZoneId.of(tz) }.isFailure) return err(400, "Неизвестный часовой пояс")
            me.tz = tz; me.tzManual = r.b("manual") ?: false; ok("ok" to true)
        }
        r.m("POST", "/api/me/gender") -> {
            val me = u ?: return needLogin()
            val g = r.s("gender")
            if (g !in setOf("m", "f")) return err(400, "Выбери пол", "gender")
            me.gender = g; ok("ok" to true)
        }
        r.m("POST", "/api/delete") -> { val me = u ?: return needLogin(); me.deletedAt = now(); ok("ok" to true) }
        r.m("POST", "/api/me/restore") -> { val me = u ?: return needLogin(); me.deletedAt = null; ok("ok" to true) }
        r.m("POST", "/api/me/retention/delete") -> { val me = u ?: return needLogin(); me.diary.clear(); me.inbox.clear(); me.journal.clear(); ok("ok" to true) }
        r.m("GET", "/api/me/items") -> {
            val me = u ?: return needLogin()
            val all = itemsOf(me, r.q("tool"))
            val off = r.q("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
            val lim = r.q("limit")?.toIntOrNull()?.coerceIn(1, 50) ?: 10
            ok("items" to all.drop(off).take(lim), "total" to all.size)
        }
        r.m("GET", "/api/me/purchases") -> {
            val me = u ?: return needLogin()
            ok("purchases" to orders.values.filter { it.owner == me.id && it.paid }.reversed().map {
                o("id" to it.id, "title" to orderTitle(it), "amount" to it.amount, "status" to "paid", "at" to ts(it.createdAt), "href" to reportHref(reports[it.ref]))
            })
        }
        r.m("GET", "/api/geo/search") -> {
            val q = r.q("q").orEmpty()
            if (q.trim().length < 2) ok("cities" to emptyList<Any>()) else ok("cities" to Calc.searchCities(q).map { cityJson(it) })
        }
        r.m("GET", "/api/notifications/inbox") -> {
            val me = u ?: return needLogin()
            val after = r.q("after")?.toIntOrNull() ?: 0
            ok("enabled" to true, "items" to me.inbox.filter { (it.id.toIntOrNull() ?: 0) > after }.map { o("id" to it.id, "text" to it.text, "path" to it.path) })
        }
        r.m("GET", "/api/app/version") -> ok("code" to latestVersion, "version" to "1.0.$latestVersion", "url" to "/download/android", "size" to APK.size)
        else -> null
    }
}

internal fun redirect(to: String) = Res(302, "text/plain; charset=utf-8", ByteArray(0)).also { it.headers["Location"] = to }

internal val AVATARS = listOf(Triple("moon", "Луна", "#8B5CF6"), Triple("sun", "Солнце", "#F59E0B"), Triple("star", "Звезда", "#3B82F6"),
    Triple("leaf", "Лист", "#10B981"), Triple("rose", "Роза", "#EC4899"), Triple("wave", "Волна", "#06B6D4"))

internal val TOOL_OF = mapOf("matrix" to "destiny-matrix", "matrix-pair" to "destiny-matrix", "year-book" to "destiny-matrix",
    "numerology" to "numerology", "numerology-pair" to "numerology", "astro" to "astrology", "astro-pair" to "astrology",
    "astro-solar" to "astrology", "hd" to "human-design", "tarot" to "tarot")

internal fun reportHref(rp: Report?): String? = rp?.let {
    when (it.kind) {
        "matrix" -> "/matrix?c=${it.id}"; "matrix-pair" -> "/matrix?p=${it.id}"; "year-book" -> "/matrix/year-book/${it.id}"
        "numerology", "numerology-pair" -> "/numerology?c=${it.id}"; "astro" -> "/astrology?c=${it.id}"
        "astro-pair" -> "/astrology?p=${it.id}"; "astro-solar" -> "/astrology?s=${it.id}"
        "hd" -> "/human-design?c=${it.id}"; "tarot" -> "/tarot?r=${it.id}"; else -> "/"
    }
}

internal fun reportTitle(rp: Report): String {
    val names = (rp.input["names"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }?.filter { it.isNotEmpty() }
    val name = (rp.input["name"] as? JsonPrimitive)?.content ?: names?.joinToString(" и ")
    val kind = when (rp.kind) {
        "matrix" -> "Матрица судьбы"; "matrix-pair" -> "Матрица пары"; "year-book" -> "Книга года"; "numerology" -> "Нумерология"
        "numerology-pair" -> "Нумерология пары"; "astro" -> "Натальная карта"; "astro-pair" -> "Синастрия"
        "astro-solar" -> "Соляр"; "hd" -> "Дизайн человека"; "tarot" -> "Расклад таро"; else -> rp.kind
    }
    return if (name.isNullOrBlank()) kind else "$kind — $name"
}

internal fun StubServer.itemsOf(u: User, tool: String?): List<JsonObject> =
    reports.values.filter { it.owner == u.id && (tool == null || TOOL_OF[it.kind] == tool) }.reversed().map {
        o("tool" to (TOOL_OF[it.kind] ?: it.kind), "href" to reportHref(it), "title" to reportTitle(it),
            "note" to ((it.input["birthDate"] as? JsonPrimitive)?.content ?: (it.input["question"] as? JsonPrimitive)?.content ?: ""),
            "createdAt" to ts(it.createdAt))
    }
