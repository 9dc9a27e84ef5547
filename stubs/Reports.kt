// Stand-in for the app's backend server (used by tests and the start run only):
// destiny matrix, year, numerology and their orders.
package com.garvovia.stubs

import kotlinx.serialization.json.*
import java.time.LocalDate

internal val PRICES = mapOf("t1" to 990, "t2" to 1990, "matrix-pair" to 1490, "year-book" to 690, "numerology" to 790,
    "numerology-pair" to 990, "astro" to 1290, "astro-pair" to 1490, "astro-solar" to 990, "hd" to 1290, "tarot" to 290)

internal fun StubServer.newReport(r: Req, kind: String, input: JsonObject): Report {
    val rp = Report(nextId(kind.take(2)), userOf(r)?.id, kind, input, now())
    reports[rp.id] = rp
    return rp
}

internal fun Report.str(k: String) = (input[k] as? JsonPrimitive)?.content
internal fun Report.list(k: String) = (input[k] as? JsonArray)?.map { (it as? JsonPrimitive)?.content ?: "" }.orEmpty()
internal fun Report.date() = Calc.date(str("birthDate"))!!
internal fun priceOf(rp: Report) = if (rp.kind == "matrix") PRICES[rp.tier ?: "t1"]!! else PRICES[rp.kind] ?: 490

internal fun share(rp: Report, base: String, text: String) = o("card" to "/s/${rp.kind}/${rp.id}.png", "url" to "$base/r/${rp.id}", "text" to text)

/** The shared "book" of a paid report: chapters are cut when the report is locked. */
internal fun book(rp: Report, about: String, titles: List<String>): JsonObject = o(
    "total" to titles.size,
    "titles" to titles.mapIndexed { i, t -> "${i + 1}. $t" },
    "chapters" to titles.mapIndexed { i, t ->
        val cut = !rp.open && i > 0
        o("n" to i + 1, "id" to "ch${i + 1}", "title" to t, "cut" to cut,
            "text" to if (cut) "Глава «$t» откроется после оплаты." else "Глава «$t» для $about. Текст-заглушка стенда: здесь будет разбор этой темы.")
    },
    "pending" to false, "writing" to false,
)

internal fun arcanaJson(n: Int, label: String) = o("n" to n, "title" to Calc.ARCANA[n], "archetype" to "Аркан $n — ${Calc.ARCANA[n]}", "label" to label)

internal fun StubServer.matrixJson(rp: Report): JsonObject {
    val pair = rp.kind == "matrix-pair"
    val names = rp.list("names").ifEmpty { listOfNotNull(rp.str("name")) }
    val nodes: Map<String, Int> = if (pair) {
        val ds = rp.list("birthDates").map { Calc.matrix(Calc.date(it)!!) }
        ds[0].mapValues { (k, v) -> Calc.reduce22(v + ds[1][k]!!) }
    } else Calc.matrix(rp.date())
    val who = if (pair) names.joinToString(" и ").ifEmpty { "пары" } else (rp.str("name") ?: rp.str("birthDate")!!)
    val pdfPath = if (pair) "/matrix/pair/${rp.id}/pdf" else "/report/${rp.id}/pdf"
    val tierOf = if (pair) "pair" else (rp.tier ?: "t1")
    val allSections = listOf("Личность", "Предназначение", "Отношения", "Деньги", "Здоровье", "Род").mapIndexed { i, t ->
        val key = nodes.keys.elementAt(i)
        o("id" to "s${i + 1}", "n" to i + 1, "title" to t, "tier" to if (i == 0) "free" else if (pair) "pair" else if (i < 4) "t1" else "t2",
            "html" to "<p>$t для $who: аркан ${nodes[key]} — ${Calc.ARCANA[nodes[key]!!]}. Текст-заглушка стенда.</p>" +
                if (i == 0 && rp.open) "<p><a href=\"$pdfPath\">Скачать PDF</a></p>" else "")
    }
    val opened = allSections.filter { s ->
        val t = (s["tier"] as JsonPrimitive).content
        t == "free" || (rp.open && (pair || rp.tier == "t2" || t == "t1"))
    }
    val locked = allSections.filter { it !in opened }
    return o(
        "calculationId" to if (pair) null else rp.id, "pairId" to if (pair) rp.id else null,
        "tier" to if (rp.open) tierOf else null, "name" to rp.str("name"), "names" to names, "open" to rp.open,
        "highlights" to listOf("a", "b", "c", "e").map { k -> o("key" to k, "label" to Calc.NODE_LABELS[k], "n" to nodes[k], "title" to Calc.ARCANA[nodes[k]!!], "archetype" to "Аркан ${nodes[k]}") },
        "matrixView" to o("svg" to Calc.matrixSvg(nodes), "nodes" to nodes.mapValues { (k, n) -> arcanaJson(n, Calc.NODE_LABELS[k] ?: k) }, "ringOpen" to true),
        "glossary" to listOf(o("group" to "Матрица", "term" to "Аркан", "text" to "Число от 1 до 22, посчитанное из даты рождения.")),
        "sections" to opened, "freeSections" to allSections.take(1),
        "locked" to locked.map { o("id" to it["id"], "n" to it["n"], "title" to it["title"], "teaser" to "Раздел откроется после оплаты.", "buy" to it["tier"], "price" to if (pair) PRICES["matrix-pair"] else PRICES[(it["tier"] as JsonPrimitive).content]) },
        "offers" to if (rp.open && (pair || rp.tier == "t2")) emptyList() else if (pair) listOf(o("tier" to "pair", "title" to "Полный разбор пары", "price" to PRICES["matrix-pair"], "features" to listOf("Все разделы", "PDF"), "best" to true))
        else if (rp.open) listOf(o("tier" to "upgrade", "title" to "Расширить до полного", "price" to 1000, "features" to listOf("Здоровье", "Род")))
        else listOf(o("tier" to "t1", "title" to "Базовый разбор", "price" to 990, "features" to listOf("Предназначение", "Отношения", "Деньги")),
            o("tier" to "t2", "title" to "Полный разбор", "price" to 1990, "features" to listOf("Все разделы", "PDF"), "best" to true)),
        "demoMode" to false, "canPrint" to rp.open, "bookPending" to false,
        "disclaimer" to "Разбор носит развлекательный характер.",
        "share" to share(rp, url, "Моя матрица судьбы: ${Calc.ARCANA[nodes["e"]!!]}"),
    )
}

internal fun StubServer.yearJson(d: LocalDate, year: Int): JsonObject {
    val n = Calc.yearNumber(d, year)
    return o("year" to year, "number" to n, "title" to Calc.ARCANA[n], "archetype" to "Аркан $n",
        "text" to listOf("$year год для рождённых ${Calc.dotted(d)} проходит под арканом $n — ${Calc.ARCANA[n]}.", "Текст-заглушка стенда."),
        "card" to "/s/year/$year-$n.png", "href" to "/matrix/$year", "energy" to n, "name" to Calc.ARCANA[n], "image" to "/static/year-$n.webp",
        "share" to o("card" to "/s/year/$year-$n.png", "url" to "$url/matrix/$year", "text" to "Мой $year год: ${Calc.ARCANA[n]}"))
}

internal fun StubServer.yearBookJson(rp: Report): JsonObject {
    val year = rp.str("year")!!.toInt(); val n = Calc.yearNumber(rp.date(), year)
    return o("id" to rp.id, "year" to year, "number" to n, "title" to Calc.ARCANA[n], "card" to "/s/year/$year-$n.png", "open" to rp.open,
        "price" to if (rp.open) null else PRICES["year-book"], "demoMode" to false,
        "book" to book(rp, "${rp.str("birthDate")} на $year год", listOf("Энергия года", "Отношения", "Работа и деньги", "Здоровье", "Месяцы")),
        "share" to share(rp, url, "Книга моего $year года"), "general" to o("number" to Calc.reduce22(dsumYear(year)), "title" to Calc.ARCANA[Calc.reduce22(dsumYear(year))]))
}
private fun dsumYear(y: Int) = Calc.dsum(y)

// ---- numerology ----
private const val ABC = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя"
private const val VOWELS = "аеёиоуыэюя"
private fun letterNum(c: Char) = ABC.indexOf(c.lowercaseChar()).let { if (it < 0) 0 else it % 9 + 1 }

internal fun numBig(n: Int, who: String) = o("number" to n, "title" to (Calc.NUM_TITLES[n] ?: "Число $n"), "text" to "Число жизненного пути $n для $who. Текст-заглушка стенда.")

internal fun squareJson(d: LocalDate): JsonObject {
    val (w, c) = Calc.square(d)
    return o("working" to w, "cells" to (1..9).map { o("digit" to it, "title" to Calc.CELL_TITLES[it], "count" to c[it], "text" to "${Calc.CELL_TITLES[it]}: ${if (c[it] == 0) "нет" else it.toString().repeat(c[it])}") })
}

internal fun StubServer.numerologyJson(rp: Report): JsonObject {
    if (rp.kind == "numerology-pair") {
        val names = rp.list("names"); val ds = rp.list("birthDates").map { Calc.date(it)!! }
        val lps = ds.mapIndexed { i, d -> Calc.lifePath(d) to (names.getOrNull(i)?.ifEmpty { null } ?: Calc.dotted(d)) }
        return o("id" to rp.id, "kind" to "pair", "names" to names, "demoMode" to false, "sections" to o(), "locked" to !rp.open,
            "price" to if (rp.open) null else PRICES["numerology-pair"],
            "lifePaths" to lps.map { (n, w) -> numBig(n, w) }, "squares" to ds.map { squareJson(it) },
            "points" to listOf(
                o("title" to "Число пути", "values" to lps.map { it.first }, "note" to "Совместимость: ${Calc.reduce9(lps[0].first + lps[1].first)}", "texts" to listOf("Пара ${names.joinToString(" и ")}: текст-заглушка.")),
                o("title" to "Число дня рождения", "values" to ds.map { Calc.reduce9(it.dayOfMonth) }, "note" to "", "texts" to emptyList<String>())),
            "summary" to o("lifePath" to numBig(Calc.reduce9(lps[0].first + lps[1].first), "пары"), "square" to squareJson(ds[0])),
            "book" to book(rp, "пары ${names.joinToString(" и ")}", listOf("Союз чисел", "Сильные стороны", "Трудности")),
            "share" to share(rp, url, "Нумерология пары"))
    }
    val d = rp.date(); val name = rp.str("name").orEmpty(); val who = name.ifEmpty { Calc.dotted(d) }
    val lp = Calc.lifePath(d); val (_, c) = Calc.square(d)
    val lines = listOf(Triple("goal", "Цель", listOf(1, 4, 7)), Triple("family", "Семья", listOf(2, 5, 8)), Triple("habits", "Стабильность", listOf(3, 6, 9)),
        Triple("self", "Самооценка", listOf(1, 2, 3)), Triple("life", "Быт", listOf(4, 5, 6)), Triple("talent", "Талант", listOf(7, 8, 9)),
        Triple("spirit", "Духовность", listOf(1, 5, 9)), Triple("temper", "Темперамент", listOf(3, 5, 7)))
    val letters = name.lowercase().filter { it in ABC }
    fun nameNum(s: String) = Calc.reduce9(s.sumOf { letterNum(it) })
    val year = today().year; val py = Calc.reduce9(d.dayOfMonth + d.monthValue + Calc.dsum(year))
    val full = o(
        "lifepath" to numBig(lp, who), "square" to squareJson(d),
        "lines" to lines.map { (id, t, ds) -> o("id" to id, "title" to t, "digits" to ds.joinToString("-"), "count" to ds.sumOf { c[it] }, "text" to "$t: ${ds.sumOf { c[it] }}. Текст-заглушка.") },
        "name" to if (letters.isEmpty()) null else listOf(
            Triple("expression", "Число выражения", letters), Triple("soul", "Число души", letters.filter { it in VOWELS }),
            Triple("persona", "Число личности", letters.filter { it !in VOWELS })).map { (k, l, s) ->
            val n = nameNum(s); o("key" to k, "label" to l, "about" to "Из букв имени «$name»", "number" to n, "archetype" to (Calc.NUM_TITLES[n] ?: ""), "text" to "$l $n для $name.") },
        "year" to o("year" to year, "number" to py, "title" to "Личный год $py", "text" to "$year — личный год $py для $who.",
            "months" to (1..12).map { m -> o("year" to year, "month" to m, "number" to Calc.reduce9(py + m), "text" to "Месяц $m: число ${Calc.reduce9(py + m)}.") }),
    )
    val sections = if (rp.open) full else JsonObject(full.filterKeys { it == "lifepath" || it == "square" })
    return o("id" to rp.id, "kind" to "person", "name" to name.ifEmpty { null }, "names" to listOf(name).filter { it.isNotEmpty() }, "demoMode" to false,
        "sections" to sections, "locked" to if (rp.open) emptyList() else listOf("Линии квадрата", "Числа имени", "Личный год").map { o("title" to it) },
        "price" to if (rp.open) null else PRICES["numerology"], "lifePaths" to emptyList<Any>(), "squares" to emptyList<Any>(), "points" to emptyList<Any>(),
        "summary" to o("lifePath" to numBig(lp, who), "square" to squareJson(d)),
        "book" to book(rp, who, listOf("Путь", "Характер", "Имя", "Год")), "share" to share(rp, url, "Моё число пути — $lp"))
}

/** Reads a date from dotted or digit form. */
internal fun anyDate(r: Req, vararg keys: String): LocalDate? = keys.firstNotNullOfOrNull { r.s(it) }?.let { Calc.date(it) }

internal fun StubServer.orderFor(r: Req, rp: Report?): Res {
    rp ?: return err(404, "Не найдено")
    val tier = r.s("tier")
    val price = if (rp.kind == "matrix") (if (tier == "upgrade") 1000 else PRICES[tier ?: "t1"] ?: 990) else priceOf(rp)
    return newOrder(r, userOf(r), "report", rp.id, price)
}

internal fun StubServer.routeReports(r: Req): Res? {
    val u = userOf(r)
    return when {
        // ---- matrix ----
        r.m("POST", "/api/calculate") -> {
            val d = anyDate(r, "birthDate", "birthdate") ?: return err(400, "Проверь дату рождения: нужен формат ДД.ММ.ГГГГ", "date")
            json(200, matrixJson(newReport(r, "matrix", o("birthDate" to Calc.dotted(d), "gender" to r.s("gender"), "name" to r.s("name")))))
        }
        r.m("GET", "/api/report/([^/]+)") -> reports[r.g(0)]?.takeIf { it.kind == "matrix" }?.let { json(200, matrixJson(it)) } ?: err(404, "Расчёт не найден")
        r.m("POST", "/api/orders/([^/]+)") -> orders[r.g(0)]?.let { ord ->
            ok("orderId" to ord.id, "paid" to ord.paid, "status" to if (ord.paid) "paid" else "pending", "paymentUrl" to if (ord.paid) null else "$url/stub/pay/${ord.id}")
        } ?: orderFor(r, reports[r.g(0)]?.takeIf { it.kind == "matrix" })
        r.m("GET", "/api/matrix/pair/config") -> ok("price" to PRICES["matrix-pair"], "ownPrice" to 990, "demoMode" to false,
            "own" to (u?.let { me -> reports.values.filter { it.owner == me.id && it.kind == "matrix" }.reversed().map { o("id" to it.id, "label" to (it.str("name") ?: it.str("birthDate")), "open" to it.open) } } ?: emptyList()))
        r.m("POST", "/api/matrix/pair") -> {
            val own = (r.s("own") ?: r.s("calculationId"))?.let { id -> reports[id] ?: return err(404, "Расчёт не найден") }
            val dates = r.arr("birthDates").map { (it as? JsonPrimitive)?.content.orEmpty() }
            val names = r.arr("names").map { (it as? JsonPrimitive)?.content.orEmpty() }
            var d1 = dates.getOrNull(0)?.takeIf { it.isNotBlank() } ?: r.s("date1"); var n1 = names.getOrNull(0)?.ifBlank { null } ?: r.s("name1")
            val d2 = dates.getOrNull(1) ?: r.s("date2"); val n2 = names.getOrNull(1) ?: r.s("name2")
            if (own != null && d1.isNullOrBlank()) { d1 = own.str("birthDate"); n1 = n1 ?: own.str("name") ?: u?.name }
            val a = Calc.date(d1) ?: return err(400, "Проверь первую дату рождения", "date")
            val b = Calc.date(d2) ?: return err(400, "Проверь вторую дату рождения", "date")
            json(200, matrixJson(newReport(r, "matrix-pair", o("birthDates" to listOf(Calc.dotted(a), Calc.dotted(b)), "names" to listOf(n1.orEmpty(), n2.orEmpty())))))
        }
        r.m("GET", "/api/matrix/pair/([^/]+)") -> reports[r.g(0)]?.takeIf { it.kind == "matrix-pair" }?.let { json(200, matrixJson(it)) } ?: err(404, "Расчёт не найден")
        r.m("POST", "/api/matrix/pair/([^/]+)/order") -> orderFor(r, reports[r.g(0)]?.takeIf { it.kind == "matrix-pair" })
        r.m("POST", "/api/matrix/invite") -> {
            val id = r.s("calculationId") ?: r.s("birthDate")?.let { Calc.date(it) }?.let { Calc.dotted(it) } ?: u?.birthDate ?: ""
            ok("url" to "$url/matrix/pair?invite=" + java.net.URLEncoder.encode(id, "UTF-8"))
        }
        r.m("POST", "/api/matrix/year") -> {
            val d = anyDate(r, "birthDate", "birthdate") ?: return err(400, "Проверь дату рождения", "date")
            json(200, yearJson(d, r.i("year") ?: today().year))
        }
        r.m("POST", "/api/matrix/year-book") -> {
            val d = anyDate(r, "birthDate", "birthdate") ?: return err(400, "Проверь дату рождения", "date")
            val year = r.i("year") ?: today().year
            val existing = reports.values.firstOrNull { it.kind == "year-book" && it.owner != null && it.owner == u?.id && it.str("birthDate") == Calc.dotted(d) && it.str("year") == "$year" }
            json(200, yearBookJson(existing ?: newReport(r, "year-book", o("birthDate" to Calc.dotted(d), "gender" to r.s("gender"), "year" to year))))
        }
        r.m("GET", "/api/matrix/year-book/([^/]+)") -> reports[r.g(0)]?.takeIf { it.kind == "year-book" }?.let { json(200, yearBookJson(it)) } ?: err(404, "Книга не найдена")
        r.m("POST", "/api/matrix/year-book/([^/]+)/order") -> orderFor(r, reports[r.g(0)]?.takeIf { it.kind == "year-book" })

        // ---- numerology ----
        r.m("POST", "/api/numerology/pair") -> {
            val ds = r.arr("birthDates").map { Calc.date((it as? JsonPrimitive)?.content) }
            if (ds.size < 2 || ds.any { it == null }) return err(400, "Проверь обе даты рождения", "date")
            val names = r.arr("names").map { (it as? JsonPrimitive)?.content?.trim().orEmpty() }
            json(200, numerologyJson(newReport(r, "numerology-pair", o("birthDates" to ds.map { Calc.dotted(it!!) }, "names" to names))))
        }
        r.m("POST", "/api/numerology") -> {
            val d = anyDate(r, "birthDate") ?: return err(400, "Проверь дату рождения: нужен формат ДД.ММ.ГГГГ", "date")
            val name = r.s("name")?.trim().orEmpty()
            if (name.length > 80) return err(400, "Имя слишком длинное", "name")
            json(200, numerologyJson(newReport(r, "numerology", o("birthDate" to Calc.dotted(d), "name" to name, "gender" to r.s("gender")))))
        }
        r.m("GET", "/api/numerology/([^/]+)") -> reports[r.g(0)]?.takeIf { it.kind.startsWith("numerology") }?.let { json(200, numerologyJson(it)) } ?: err(404, "Расчёт не найден")
        r.m("POST", "/api/numerology/([^/]+)/order") -> orderFor(r, reports[r.g(0)]?.takeIf { it.kind.startsWith("numerology") })
        else -> routeAstro(r)
    }
}
