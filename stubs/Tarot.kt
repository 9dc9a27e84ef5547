// Stand-in for the app's backend server (used by tests and the start run only):
// tarot (config, card of the day, readings, AI text), runes and dreams.
package com.garvovia.stubs

import kotlinx.serialization.json.*
import java.util.Random

internal class SpreadDef(val id: String, val title: String, val subtitle: String, val positions: List<String>, val price: Int)
internal val SPREADS = listOf(
    SpreadDef("card", "Одна карта", "Быстрый ответ", listOf("Ответ"), 0),
    SpreadDef("three", "Три карты", "Прошлое, настоящее, будущее", listOf("Прошлое", "Настоящее", "Будущее"), 0),
    SpreadDef("russian", "Русский расклад", "Верх, низ и итог", listOf("Верх", "Низ", "Итог"), 190),
    SpreadDef("celtic", "Кельтский крест", "Подробный разбор", listOf("Ситуация", "Препятствие", "Основа", "Прошлое", "Цель", "Будущее", "Вы", "Окружение", "Надежды", "Итог"), 290),
).associateBy { it.id }
private val PERSON_RANK = mapOf("man-young" to 14, "man-40" to 12, "woman-young" to 11, "woman-40" to 13)

internal fun cardJson(c: Calc.Card, reversed: Boolean, full: Boolean = true) = o("id" to c.id, "title" to c.title, "image" to c.image,
    "reversed" to reversed, "keys" to listOf(c.title.lowercase(), if (reversed) "перевёрнутая" else "прямая"),
    "meaning" to if (full) "Значение карты «${c.title}»${if (reversed) " (перевёрнутой)" else ""}. Текст-заглушка." else null,
    "advice" to if (full) "Совет карты «${c.title}». Текст-заглушка." else null, "waite" to if (full) "Описание Уэйта: ${c.title}." else null)

internal fun draw(rnd: Random, n: Int, exclude: Set<String> = emptySet()) =
    Calc.DECK.filter { it.id !in exclude }.shuffled(rnd).take(n).map { o("id" to it.id, "reversed" to (rnd.nextInt(4) == 0)) }

internal fun StubServer.readingJson(rp: Report): JsonObject {
    val sp = SPREADS[rp.str("spread")]!!
    val q = rp.str("question").orEmpty()
    val locked = sp.price > 0 && !rp.open
    val sig = rp.str("sigCard")?.let { Calc.card(it) }
    val pos = (rp.input["cards"] as JsonArray).mapIndexed { i, e ->
        val c = Calc.card((e as JsonObject)["id"]!!.jsonPrimitive.content)!!; val rev = e["reversed"]!!.jsonPrimitive.boolean
        o("title" to sp.positions[i], "text" to if (locked) "" else "«${c.title}» в позиции «${sp.positions[i]}» для вопроса «$q». Текст-заглушка.", "card" to cardJson(c, rev, !locked))
    }
    val refined = reports.values.firstOrNull { it.kind == "tarot" && it.str("refinedFrom") == rp.id }
    return o("id" to rp.id, "spread" to o("id" to sp.id, "title" to sp.title, "subtitle" to sp.subtitle), "question" to q.ifEmpty { null },
        "significator" to sig?.let { o("title" to it.title, "image" to it.image) }, "positions" to pos,
        "summary" to if (locked) emptyList() else listOf("Итог расклада «${sp.title}» на вопрос «$q». Текст-заглушка."),
        "locked" to locked, "price" to if (locked) sp.price else null, "demoMode" to false,
        "canRefine" to (!locked && refined == null && rp.str("refinedFrom") == null), "refinedId" to refined?.id, "refinedFrom" to rp.str("refinedFrom"),
        "share" to share(rp, url, "Мой расклад «${sp.title}»"),
        "status" to if (locked) "locked" else "paid",
        "interpretation" to if (locked) null else "Толкование расклада на вопрос «$q». Текст-заглушка.", "advice" to if (locked) null else "Совет: прислушайся к карте «${pos.last()["card"]!!.jsonObject["title"]!!.jsonPrimitive.content}».")
}

internal fun StubServer.tarotDayJson(u: User?, date: String, drawn: JsonObject?): JsonObject {
    fun pos(e: JsonObject): JsonObject { val c = Calc.card(e["id"]!!.jsonPrimitive.content)!!
        return o("title" to "Карта дня", "text" to "Карта дня на $date: «${c.title}». Текст-заглушка.", "card" to cardJson(c, e["reversed"]!!.jsonPrimitive.boolean)) }
    return o("date" to date, "drawn" to (drawn != null), "position" to drawn?.let { pos(it) },
        "history" to u?.tarotDays.orEmpty().filterKeys { it != date }.entries.reversed().take(30).map { (d, e) -> o("date" to d, "position" to pos(e)) },
        "share" to drawn?.let { o("card" to "/s/tarot/$date.png", "url" to "$url/tarot", "text" to "Моя карта дня") })
}

internal fun StubServer.aiJson(r: Req, u: User?, tool: String, id: String): JsonObject {
    val key = "$tool/$id"; val rp = reports[id]
    val open = u != null && (u.plus || key in u.aiOpen || rp?.open == true)
    // With Plus or a paid reading it is written by itself; one from a bought pack waits for a tap.
    return o("enabled" to true, "open" to open, "text" to u?.aiDone?.get(key), "pending" to (u != null && key in u.aiWriting),
        "manual" to (u == null || !(u.plus || rp?.open == true)),
        "note" to "Текст пишет ИИ, это не предсказание.",
        "offer" to if (open) null else o("title" to "Подробное толкование", "text" to "ИИ разберёт расклад целиком", "price" to 149, "size" to 3000,
            "signIn" to (u == null), "order" to "/api/ai/$tool/$id/order", "demoMode" to false))
}

internal fun runeJson(i: Int, reversedNow: Boolean = false, position: String? = null): JsonObject {
    val (id, name) = Calc.RUNES[i]; val key = Calc.RUNE_KEYS[i]; val sym = id in Calc.SYMMETRIC
    return o("n" to i + 1, "id" to id, "name" to name, "keyword" to key, "strokes" to Calc.runeStrokes(i),
        "poem" to "$name — $key.", "meaning" to "Руна $name означает «$key». Текст-заглушка.", "advice" to "Совет руны $name.",
        "reversed" to if (sym) null else "Перевёрнутая $name: текст-заглушка.", "reversedAdvice" to if (sym) null else "Совет перевёрнутой $name.",
        "love" to "$name в любви.", "work" to "$name в работе.", "reversedNow" to (reversedNow && !sym), "position" to position)
}

internal const val DREAM_LIMIT = 3
internal fun dreamsJson(u: User): Map<String, Any?> {
    val plus = u.plus; val limit = if (plus) 10 else DREAM_LIMIT
    val usedToday = u.dreams.count { it.at.startsWith(today().toString()) }
    return mapOf("history" to u.dreams.reversed().map { o("text" to it.text, "answer" to it.answer, "at" to it.at) },
        "left" to (limit - usedToday).coerceAtLeast(0), "limit" to limit, "plus" to plus)
}

internal val ASK_PACKS = listOf(5 to 149, 20 to 449)

/** Ask the stars: daily questions (1 free, 10 with Plus) plus bought ones (askBalance). */
internal fun askJson(u: User): Map<String, Any?> {
    val daily = if (u.plus) 10 else 1
    val usedToday = u.asks.count { it.third.startsWith(today().toString()) }
    return mapOf("history" to u.asks.reversed().map { o("q" to it.first, "a" to it.second, "at" to it.third) },
        "left" to (daily - usedToday).coerceAtLeast(0) + u.askBalance, "daily" to daily, "plus" to u.plus,
        "needBirth" to !u.hasBirth, "noTime" to (u.hasBirth && u.birthTime == null), "balance" to u.askBalance,
        "packs" to ASK_PACKS.map { (n, p) -> o("n" to n, "price" to p) }, "demoMode" to false)
}

internal fun StubServer.routeTarot(r: Req): Res? {
    val u = userOf(r)
    return when {
        r.m("GET", "/api/tarot/config") -> ok("spreads" to SPREADS.mapValues { (_, s) -> o("title" to s.title, "subtitle" to s.subtitle, "positions" to s.positions, "paid" to (s.price > 0), "price" to s.price) },
            "significator" to o("looks" to Calc.SUITS.map { (s, t) -> o("suit" to s, "text" to "Масть $t") }, "note" to "Сигнификатор — карта, которая обозначает спрашивающего."),
            "demoMode" to false, "suits" to Calc.SUITS.map { it.first })
        r.m("GET", "/api/tarot/day") -> { val d = dateParam(r).toString(); json(200, tarotDayJson(u, d, u?.tarotDays?.get(d))) }
        r.m("POST", "/api/tarot/day") -> {
            val d = r.s("date")?.let { runCatching { java.time.LocalDate.parse(it) }.getOrNull() }?.toString() ?: today().toString()
            val drawn = u?.tarotDays?.get(d) ?: draw(Random(), 1).first().also { if (u != null) u.tarotDays[d] = it }
            json(200, tarotDayJson(u, d, drawn))
        }
        r.m("POST", "/api/tarot/readings") -> {
            val sp = SPREADS[r.s("spread")] ?: return err(400, "Выбери расклад")
            val q = r.s("question")?.trim().orEmpty()
            if (q.length > 400) return err(400, "Вопрос слишком длинный — до 400 символов")
            val sg = r.o("asker") ?: r.o("significator")
            val sigCard = sg?.let { s -> val suit = r.s("suit", s) ?: return@let null; val rank = r.s("rank", s)?.toDoubleOrNull()?.toInt() ?: PERSON_RANK[r.s("person", s)] ?: 14; "$suit-$rank" }
                ?.takeIf { Calc.card(it) != null }
            val input = o("spread" to sp.id, "question" to q, "sigCard" to sigCard, "cards" to draw(Random(), sp.positions.size, setOfNotNull(sigCard)))
            json(200, readingJson(newReport(r, "tarot", input)))
        }
        r.m("GET", "/api/tarot/readings/([^/]+)") -> reports[r.g(0)]?.takeIf { it.kind == "tarot" }?.let { json(200, readingJson(it)) } ?: err(404, "Расклад не найден")
        r.m("POST", "/api/tarot/readings/([^/]+)/clarify") -> {
            val base = reports[r.g(0)]?.takeIf { it.kind == "tarot" } ?: return err(404, "Расклад не найден")
            val sp = SPREADS[r.s("spread") ?: "three"] ?: return err(400, "Выбери расклад")
            val used = (base.input["cards"] as JsonArray).map { it.jsonObject["id"]!!.jsonPrimitive.content }.toSet()
            json(200, readingJson(newReport(r, "tarot", o("spread" to sp.id, "question" to "Уточнение: ${base.str("question").orEmpty()}", "clarifies" to base.id, "cards" to draw(Random(), sp.positions.size, used)))))
        }
        r.m("POST", "/api/tarot/readings/([^/]+)/refine") -> {
            val base = reports[r.g(0)]?.takeIf { it.kind == "tarot" } ?: return err(404, "Расклад не найден")
            reports.values.firstOrNull { it.str("refinedFrom") == base.id }?.let { return json(200, readingJson(it)) }
            val used = (base.input["cards"] as JsonArray).map { it.jsonObject["id"]!!.jsonPrimitive.content }.toSet()
            val rp = newReport(r, "tarot", JsonObject(base.input + mapOf("refinedFrom" to JsonPrimitive(base.id), "cards" to JsonArray(draw(Random(), SPREADS[base.str("spread")]!!.positions.size, used)))))
            rp.open = base.open
            json(200, readingJson(rp))
        }
        r.m("POST", "/api/tarot/readings/([^/]+)/order") -> orderFor(r, reports[r.g(0)]?.takeIf { it.kind == "tarot" })
        r.m("GET", "/api/ai/([^/]+)/([^/]+)") -> {
            // An interpretation asked for is written by the time it is asked for again (the app polls).
            val key = "${r.g(0)}/${r.g(1)}"; val rp = reports[r.g(1)]
            if (u != null && u.aiWriting.remove(key))
                u.aiDone[key] = "Толкование ИИ для «${rp?.let { reportTitle(it) } ?: r.g(1)}»${rp?.str("question")?.let { " на вопрос «$it»" } ?: ""}. Текст-заглушка."
            json(200, aiJson(r, u, r.g(0), r.g(1)))
        }
        r.m("POST", "/api/ai/([^/]+)/([^/]+)/order") -> newOrder(r, u, "ai", "${r.g(0)}/${r.g(1)}", 149)
        r.m("POST", "/api/ai/([^/]+)/([^/]+)") -> {
            val me = u ?: return needLogin()
            val tool = r.g(0); val id = r.g(1)
            val view = aiJson(r, me, tool, id)
            if (view["open"]!!.jsonPrimitive.boolean) {
                me.aiWriting += "$tool/$id"
                json(200, aiJson(r, me, tool, id))
            } else json(402, view)
        }

        // ---- runes ----
        r.m("GET", "/api/runes") -> {
            val d = dateParam(r)
            val seed = d.toEpochDay() * 31 + (u?.id?.hashCode() ?: 0)
            val i = Math.floorMod(seed, 24L).toInt()
            ok("runes" to Calc.RUNES.indices.map { runeJson(it) }, "day" to runeJson(i, Random(seed).nextBoolean(), "Руна дня"))
        }
        r.m("POST", "/api/runes/spread") -> {
            val rnd = Random()
            ok("spread" to Calc.RUNES.indices.shuffled(rnd).take(3).mapIndexed { k, i -> runeJson(i, rnd.nextInt(3) == 0, listOf("Ситуация", "Действие", "Итог")[k]) })
        }
        r.m("POST", "/api/runes/read") -> {
            val q = r.s("question")?.trim().orEmpty()
            if (q.length > 400) return err(400, "Вопрос слишком длинный")
            val rs = r.arr("runes").mapNotNull { it as? JsonObject }.map { e ->
                val id = r.s("id", e); val i = Calc.RUNES.indexOfFirst { it.first == id }
                if (i < 0) return err(400, "Неизвестная руна"); Calc.RUNES[i].second + if ((e["reversed"] as? JsonPrimitive)?.booleanOrNull == true) " (перевёрнутая)" else ""
            }
            if (rs.isEmpty()) return err(400, "Сначала вытяни руны")
            val text = "Руны ${rs.joinToString(", ")}${if (q.isNotEmpty()) " на вопрос «$q»" else ""}. Текст-заглушка."
            ok("text" to text, "reading" to text)
        }

        // ---- dreams ----
        r.m("GET", "/api/dreams") -> { val me = u ?: return needLogin(); json(200, j(dreamsJson(me))) }
        r.m("POST", "/api/dreams") -> {
            val me = u ?: return needLogin()
            val text = r.s("text")?.trim().orEmpty()
            if (text.length < 10) return err(400, "Опиши сон подробнее — хотя бы 10 символов")
            if (text.length > 1500) return err(400, "Слишком длинно — до 1500 символов")
            if ((dreamsJson(me)["left"] as Int) <= 0) return err(429, "На сегодня толкования закончились")
            val d = Dream(text, "Сон «${text.take(60)}» говорит о переменах. Текст-заглушка стенда.", ts(now()))
            me.dreams += d
            json(200, j(dreamsJson(me) + ("entry" to o("text" to d.text, "answer" to d.answer, "at" to d.at))))
        }

        // ---- ask the stars ----
        r.m("GET", "/api/ask") -> { val me = u ?: return needLogin(); json(200, j(askJson(me))) }
        r.m("POST", "/api/ask") -> {
            val me = u ?: return needLogin()
            if (!me.hasBirth) return err(400, "Сначала укажи дату рождения", "date")
            val q = r.s("question")?.trim().orEmpty()
            if (q.isEmpty()) return err(400, "Напиши вопрос")
            if (q.length > 300) return err(400, "Вопрос длиннее 300 символов")
            val view = askJson(me)
            if ((view["left"] as Int) <= 0) return err(429, "На сегодня вопросы закончились")
            // Bought questions are spent once the daily ones are used up.
            if ((view["left"] as Int) <= me.askBalance) me.askBalance--
            val sign = Calc.sunSign(Calc.date(me.birthDate)!!).second
            val a = "${me.name}, Солнце в знаке $sign отвечает на вопрос «$q»: текст-заглушка стенда."
            me.asks += Triple(q, a, ts(now()))
            json(200, j(askJson(me) + ("entry" to o("q" to q, "a" to a, "at" to ts(now())))))
        }
        r.m("POST", "/api/ask/packs/(\\d+)/order") -> {
            val n = r.g(0).toInt(); val price = ASK_PACKS.firstOrNull { it.first == n }?.second ?: return err(404, "Нет такого пакета")
            newOrder(r, u, "ask", n.toString(), price)
        }
        else -> null
    }
}
