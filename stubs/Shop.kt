// Stand-in for the app's backend server (used by tests and the start run only):
// gifts, Plus, order status (always unpaid unless a test calls markPaid), support, pages, blog, tools.
package com.garvovia.stubs

import kotlinx.serialization.json.*

internal val GIFT_OPTIONS = listOf(
    Triple("plus-year", "Плюс на год", 3790), Triple("destiny-matrix", "Матрица судьбы", 1990), Triple("astrology", "Натальная карта", 1290),
    Triple("numerology", "Нумерология", 790), Triple("tarot", "Расклад таро", 290))
internal val PLUS_PLANS = mapOf("week" to 150, "month" to 449, "year" to 3790)

internal fun orderTitle(o: Order) = when (o.what) {
    "plus" -> "Плюс (${o.ref})"; "gift" -> "Подарок: " + (GIFT_OPTIONS.firstOrNull { it.first == o.ref }?.second ?: o.ref)
    "energy" -> "Энергия дня"; "ai" -> "Толкование ИИ"; else -> "Оплата ${o.ref}"
}

/** What a paid order buys. Only markPaid (a test hook) calls this. */
internal fun StubServer.applyOrder(o: Order) {
    val u = o.owner?.let { users[it] }
    when (o.what) {
        "report" -> reports[o.ref]?.let { rp ->
            rp.open = true
            if (rp.kind == "matrix") rp.tier = when ((o.extra["tier"] as? JsonPrimitive)?.content) { "t2", "upgrade" -> "t2"; else -> "t1" }
        }
        "plus" -> u?.let {
            val from = it.plusUntil?.takeIf { t -> t.isAfter(now()) } ?: now()
            it.plusUntil = when (o.ref) { "week" -> from.plusWeeks(1); "month" -> from.plusMonths(1); else -> from.plusYears(1) }
            it.plusPlan = o.ref
        }
        "energy" -> u?.let { it.energyUntil = (it.energyUntil?.takeIf { t -> t.isAfter(now()) } ?: now()).plusDays(30) }
        "ai" -> u?.aiOpen?.add(o.ref)
        "ask" -> u?.let { it.askBalance += o.ref.toInt() }
        "gift" -> u?.let {
            val opt = GIFT_OPTIONS.first { g -> g.first == o.ref }
            it.gifts.add(0, Gift("${opt.first}:${o.id}", "G" + token(7).uppercase(), opt.second, (o.extra["to"] as? JsonPrimitive)?.content?.ifBlank { null }))
            if (opt.first == "plus-year") it.plusGifts++
        }
    }
}

internal fun ticketJson(t: Ticket) = o("id" to t.id, "subject" to t.subject, "status" to t.status, "unread" to t.unread,
    "last" to t.messages.lastOrNull()?.text.orEmpty(), "lastMessage" to t.messages.lastOrNull()?.text.orEmpty(), "updatedAt" to ts(t.updatedAt),
    "messages" to t.messages.map { o("from" to it.from, "text" to it.text, "at" to it.at) })

internal val BLOG = listOf(
    Triple("full-moon", "Полнолуние: что делать и чего избегать", "Как прожить полнолуние спокойно."),
    Triple("matrix-basics", "Матрица судьбы: с чего начать", "Как читать свою матрицу."),
    Triple("retro-mercury", "Ретроградный Меркурий", "Мифы и правда о ретроградности."))

internal fun StubServer.pageJson(path: String): JsonObject? {
    val p = path.substringBefore('?').trimEnd('/').ifEmpty { "/" }
    val year = Regex("/matrix/(\\d{4})").matchEntire(p)?.groupValues?.get(1)
    val blog = Regex("/blog/([a-z0-9-]+)").matchEntire(p)?.groupValues?.get(1)?.let { s -> BLOG.firstOrNull { it.first == s } ?: return null }
    val static = mapOf("/" to "Garvovia", "/about" to "О проекте", "/privacy" to "Политика конфиденциальности", "/terms" to "Пользовательское соглашение",
        "/offer" to "Оферта", "/contacts" to "Контакты", "/blog" to "Блог", "/help" to "Помощь", "/faq" to "Вопросы и ответы",
        "/matrix" to "Матрица судьбы", "/numerology" to "Нумерология", "/astrology" to "Астрология", "/tarot" to "Таро",
        "/human-design" to "Дизайн человека", "/moon" to "Лунный календарь", "/practices" to "Практики")
    val h1 = when { year != null -> "Энергия $year года"; blog != null -> blog.second; else -> static[p] ?: return null }
    val crumbs = listOf(o("href" to "/", "title" to "Главная")) + if (blog != null) listOf(o("href" to "/blog", "title" to "Блог")) else emptyList()
    return o("path" to p, "h1" to h1, "lead" to "Страница «$h1». Текст-заглушка стенда.", "image" to "/static/hero-page.webp", "imageRatio" to 1.6,
        "faq" to listOf(o("q" to "Что это за страница?", "a" to "Страница «$h1» на тестовом стенде.")),
        "share" to o("card" to "/s/page/1.png", "url" to "$url$p", "text" to h1), "crumbs" to crumbs,
        "items" to if (p == "/blog") BLOG.map { o("href" to "/blog/${it.first}", "title" to it.second, "note" to it.third, "image" to "/static/blog-${it.first}.webp") } else emptyList(),
        "sections" to listOf(o("h2" to "О странице", "p" to listOf("Раздел страницы «$h1».", "Текст-заглушка."), "list" to emptyList<Any>(),
            "spoilers" to if (year != null) (1..22).map { n -> o("q" to "Аркан $n — ${Calc.ARCANA[n]} в $year году", "a" to "Текст-заглушка про аркан $n.") } else emptyList())),
        "cta" to o("text" to "Посчитай свою матрицу", "button" to "Рассчитать", "href" to "/matrix"),
        "related" to listOf(o("href" to "/blog", "title" to "Блог")), "pager" to if (p == "/blog") o("page" to 1, "pages" to 1, "links" to listOf(o("n" to 1, "href" to "/blog"))) else null)
}

internal fun StubServer.routeShop(r: Req): Res? {
    val u = userOf(r)
    return when {
        r.m("GET", "/api/gift") -> ok("options" to GIFT_OPTIONS.map { (id, t, p) -> o("id" to id, "title" to t, "price" to p, "image" to "/static/gift.webp", "pic" to "/static/gift-$id.webp") }, "demoMode" to false)
        r.m("GET", "/api/gifts") -> {
            val me = u ?: return needLogin()
            val taken = users.values.flatMap { it.certs }.map { it.code }.toSet()
            ok("gifts" to me.gifts.map { o("id" to it.id, "code" to it.code, "title" to it.title, "to" to it.to, "used" to (it.code in taken), "image" to "/static/gift.webp", "card" to "/s/gift/${it.code}.png") })
        }
        r.m("POST", "/api/gift/order") -> {
            val me = u ?: return needLogin()
            val opt = GIFT_OPTIONS.firstOrNull { it.first == r.s("option") } ?: return err(400, "Выбери подарок")
            if ((r.s("to")?.length ?: 0) > 40) return err(400, "Имя получателя — до 40 символов", "name")
            if ((r.s("wish")?.length ?: 0) > 100) return err(400, "Пожелание — до 100 символов")
            newOrder(r, me, "gift", opt.first, opt.third)
        }
        r.m("GET", "/api/plus") -> ok("prices" to PLUS_PLANS, "discount" to 0, "demoMode" to false, "active" to (u?.plus == true),
            "until" to u?.plusUntil?.let { ts(it) }, "plan" to u?.plusPlan, "gifts" to (u?.plusGifts ?: 0))
        r.m("POST", "/api/plus/subscribe") -> {
            val me = u ?: return needLogin()
            val plan = r.s("plan") ?: "month"
            val price = PLUS_PLANS[plan] ?: return err(400, "Неизвестный тариф")
            newOrder(r, me, "plus", plan, price)
        }
        r.m("POST", "/api/energy/subscribe") -> { val me = u ?: return needLogin(); newOrder(r, me, "energy", "month", 299) }
        r.m("GET", "/api/orders/([^/]+)") -> {
            val ord = orders[r.g(0)] ?: return err(404, "Заказ не найден")
            ok("orderId" to ord.id, "status" to if (ord.paid) "paid" else "pending", "paid" to ord.paid)
        }
        r.m("POST", "/api/payment/huawei") -> err(400, "Оплата через Huawei недоступна")
        r.m("GET", "/api/support") -> {
            val me = u ?: return needLogin()
            ok("tickets" to me.tickets.sortedByDescending { it.updatedAt }.map { ticketJson(it) }, "unread" to me.tickets.count { it.unread })
        }
        r.m("POST", "/api/support") -> {
            val me = u ?: return needLogin()
            val subject = r.s("subject")?.trim().orEmpty(); val text = r.s("text")?.trim().orEmpty()
            if (subject.isEmpty()) return err(400, "Укажи тему обращения")
            if (text.isEmpty()) return err(400, "Опиши вопрос")
            if (text.length > 5000) return err(400, "Сообщение слишком длинное")
            val t = Ticket(nextId("t"), subject.take(120)); t.messages += TicketMsg("user", text, ts(now()))
            me.tickets += t
            ok("ticket" to ticketJson(t))
        }
        r.m("GET", "/api/support/([^/]+)") -> {
            val me = u ?: return needLogin()
            val t = me.tickets.firstOrNull { it.id == r.g(0) } ?: return err(404, "Обращение не найдено")
            t.unread = false; ok("ticket" to ticketJson(t))
        }
        r.m("POST", "/api/support/([^/]+)") -> {
            val me = u ?: return needLogin()
            val t = me.tickets.firstOrNull { it.id == r.g(0) } ?: return err(404, "Обращение не найдено")
            val text = r.s("text")?.trim().orEmpty()
            if (text.isEmpty()) return err(400, "Сообщение пустое")
            t.messages += TicketMsg("user", text, ts(now())); t.updatedAt = now(); if (t.status == "solved") t.status = "progress"
            ok("ticket" to ticketJson(t))
        }
        r.m("GET", "/api/page") -> pageJson(r.q("path") ?: "/")?.let { json(200, it) } ?: err(404, "Страница не найдена")
        r.m("GET", "/api/blog") -> ok("articles" to BLOG.map { o("slug" to it.first, "title" to it.second, "lead" to it.third, "cover" to "/static/blog-${it.first}.webp", "path" to "/blog/${it.first}") })
        r.m("GET", "/api/tools") -> ok("tools" to listOf(
            Triple("destiny-matrix", "Матрица судьбы", "/matrix"), Triple("human-design", "Дизайн человека", "/human-design"),
            Triple("astrology", "Натальная карта", "/astrology"), Triple("numerology", "Нумерология", "/numerology"),
            Triple("tarot", "Таро", "/tarot"), Triple("practices", "Практики", "/practices")).map { (id, t, h) ->
            o("id" to id, "title" to t, "hook" to "Узнай больше о себе", "text" to "Инструмент «$t».", "href" to h, "chip" to if (id == "tarot") "Новое" else null) })
        else -> null
    }
}
