// Stand-in for the app's backend server (used by tests and the start run only):
// astrology (natal, pair, solar, sky), astrocartography, life reports, horoscope, human design.
package com.garvovia.stubs

import kotlinx.serialization.json.*
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.math.abs
import kotlin.math.roundToInt

/** Birth moment of a stored BirthState.toJson() object. */
internal class BirthAt(val b: JsonObject) {
    private fun s(k: String) = (b[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
    val date = Calc.date(s("birthDate"))!!
    val timeKnown = s("birthTime") != null && (b["timeUnknown"] as? JsonPrimitive)?.booleanOrNull != true
    val city = Calc.city(s("cityId")?.toDoubleOrNull()?.toInt())
    val local: LocalDateTime = date.atTime(if (timeKnown) LocalTime.parse(s("birthTime")) else LocalTime.NOON)
    val offsetSec: Int = s("utcOffset")?.toDoubleOrNull()?.let { (it * 3600).toInt() }
        ?: city?.let { ZoneId.of(it.tz).rules.getOffset(local).totalSeconds } ?: 10800
    val tz = city?.tz ?: "UTC" + ZoneOffset.ofTotalSeconds(offsetSec).id
    val utc: LocalDateTime = local.minusSeconds(offsetSec.toLong())
    val name = s("name").orEmpty()
    val lons = Calc.longitudes(utc)
    val asc: Double? = if (timeKnown) Calc.norm(lons[0] + (utc.hour + utc.minute / 60.0 - 6) * 15 + (city?.lon ?: (offsetSec / 240.0))) else null
}

internal fun posJson(id: String, title: String, lon: Double, asc: Double?) = Calc.signOf(lon).let { (sg, st) ->
    o("id" to id, "title" to title, "short" to title.take(3), "sign" to sg, "signTitle" to st, "degree" to Calc.deg(lon),
        "house" to asc?.let { (Calc.norm(lon - it) / 30).toInt() + 1 }, "retro" to false)
}
internal fun positions(b: BirthAt) = Calc.PLANETS.mapIndexed { i, (id, t) -> posJson(id, t, b.lons[i], b.asc) }
internal fun angles(b: BirthAt) = b.asc?.let { listOf(posJson("asc", "Асцендент", it, it), posJson("mc", "MC", it + 270, it)) }.orEmpty()
internal fun summary(b: BirthAt) = o("sun" to Calc.signOf(b.lons[0]).second, "moon" to Calc.signOf(b.lons[1]).second, "asc" to b.asc?.let { Calc.signOf(it).second })

internal fun wheel(lons: List<Double>): String = buildString {
    append("""<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 100 100"><circle cx="50" cy="50" r="45" fill="none" stroke="#8B5CF6"/><circle cx="50" cy="50" r="32" fill="none" stroke="#C4B5FD"/>""")
    lons.forEach { val a = Math.toRadians(it); append("""<circle cx="${"%.1f".format(java.util.Locale.ROOT, 50 + 38 * Math.cos(a))}" cy="${"%.1f".format(java.util.Locale.ROOT, 50 - 38 * Math.sin(a))}" r="2" fill="#4C1D95"/>""") }
    append("</svg>")
}

private val ASPECTS = listOf(0 to "соединение", 60 to "секстиль", 90 to "квадрат", 120 to "трин", 180 to "оппозиция")
/** Aspects between two lists of (title, longitude) within 6°. */
internal fun aspects(a: List<Pair<String, Double>>, b: List<Pair<String, Double>>, same: Boolean) = buildList {
    a.forEachIndexed { i, (ta, la) -> b.forEachIndexed { k, (tb, lb) ->
        if (same && k <= i) return@forEachIndexed
        val diff = abs(Calc.norm(la - lb)).let { if (it > 180) 360 - it else it }
        ASPECTS.firstOrNull { abs(diff - it.first) <= 6 }?.let { (ang, name) -> add(Triple("$ta $name $tb", abs(diff - ang), ang)) }
    } }
}

internal fun skyJson(): JsonObject {
    val t = LocalDateTime.now(ZoneOffset.UTC); val m = Calc.moon(today()); val lons = Calc.longitudes(t)
    val sg = Calc.signOf(lons[1])
    return o("positions" to Calc.PLANETS.mapIndexed { i, (id, ti) -> posJson(id, ti, lons[i], null) },
        "moon" to o("sign" to sg.first, "signTitle" to sg.second, "text" to "Луна в знаке ${sg.second}.", "phase" to m.phase, "phaseTitle" to m.phaseTitle,
            "phaseText" to "${m.lunarDay}-й лунный день.", "lit" to m.lit, "angle" to m.angle),
        "retro" to emptyList<Any>())
}

internal fun StubServer.astroJson(rp: Report): JsonObject {
    val b = BirthAt(rp.input); val who = b.name.ifEmpty { Calc.dotted(b.date) }
    val pl = Calc.PLANETS.mapIndexed { i, p -> p.second to b.lons[i] }
    val counts = IntArray(4).also { c -> b.lons.forEach { c[(it / 30).toInt() % 4]++ } }
    val mods = IntArray(3).also { c -> b.lons.forEach { c[(it / 30).toInt() % 3]++ } }
    val el = listOf("fire" to "Огонь", "earth" to "Земля", "air" to "Воздух", "water" to "Вода")
    val md = listOf("cardinal" to "Кардинальный", "fixed" to "Фиксированный", "mutable" to "Мутабельный")
    val lead = counts.indices.maxBy { counts[it] }
    val card = { id: String, t: String, lon: Double -> o("id" to id, "title" to "$t в знаке ${Calc.signOf(lon).second}", "about" to t, "text" to "$t в ${Calc.signOf(lon).second} у $who. Текст-заглушка стенда.") }
    val big3 = listOfNotNull(card("sun", "Солнце", b.lons[0]), card("moon", "Луна", b.lons[1]), b.asc?.let { card("asc", "Асцендент", it) })
    val sections = mutableMapOf<String, Any?>("big3" to big3,
        "elements" to o("total" to 10, "elements" to el.mapIndexed { i, (id, t) -> o("id" to id, "title" to t, "count" to counts[i], "about" to "$t: ${counts[i]} из 10") },
            "modalities" to md.mapIndexed { i, (id, t) -> o("id" to id, "title" to t, "count" to mods[i], "about" to "") },
            "leading" to o("element" to el[lead].second, "elementCount" to counts[lead], "modality" to md[mods.indices.maxBy { mods[it] }].second),
            "sun" to o("sign" to Calc.signOf(b.lons[0]).second, "in" to "в", "element" to el[(b.lons[0] / 30).toInt() % 4].second),
            "missing" to el.filterIndexed { i, _ -> counts[i] == 0 }.map { it.second }))
    if (rp.open) {
        sections["planets"] = Calc.PLANETS.mapIndexed { i, (id, t) -> card(id, t, b.lons[i]) }
        sections["aspects"] = aspects(pl, pl, true).map { (t, orb, _) -> o("title" to t, "orb" to (orb * 10).roundToInt() / 10.0, "applying" to false, "text" to "$t у $who.") }
        sections["transits"] = o("sky" to skyJson(), "items" to listOf(o("title" to "Транзит Луны", "text" to "Текст-заглушка.", "duration" to "2 дня", "orb" to 1.0, "applying" to true)))
        b.asc?.let { asc -> sections["houses"] = o("system" to "equal", "cusps" to (1..12).map { h -> val l = asc + (h - 1) * 30; o("house" to h, "title" to "$h дом", "signTitle" to Calc.signOf(l).second, "degree" to Calc.deg(l)) },
            "mc" to o("id" to "mc", "title" to "MC в знаке ${Calc.signOf(asc + 270).second}"), "planets" to Calc.PLANETS.mapIndexed { i, (id, t) -> card(id, t, b.lons[i]) }) }
    }
    return o("id" to rp.id, "name" to b.name.ifEmpty { null }, "demoMode" to false, "timeKnown" to b.timeKnown, "summary" to summary(b),
        "positions" to positions(b), "angles" to angles(b), "houseSystem" to if (b.timeKnown) "equal" else null, "wheel" to wheel(b.lons),
        "birth" to o("tzSource" to if (b.city != null) "city" else "manual", "tz" to b.tz, "offset" to ZoneOffset.ofTotalSeconds(b.offsetSec).id,
            "note" to if (b.timeKnown) null else "Время рождения неизвестно: дома и асцендент не считаются."),
        "orbs" to listOf(o("id" to "major", "title" to "Мажорные аспекты", "orb" to 6.0, "lum" to 8.0)),
        "sections" to JsonObject(sections.mapValues { j(it.value) }),
        "locked" to if (rp.open) emptyList() else listOf("planets" to "Планеты", "houses" to "Дома", "aspects" to "Аспекты", "transits" to "Транзиты").map { o("id" to it.first, "title" to it.second) },
        "price" to if (rp.open) null else PRICES["astro"], "book" to book(rp, who, listOf("Личность", "Эмоции", "Отношения", "Призвание")),
        "share" to share(rp, url, "Моё Солнце в знаке ${Calc.signOf(b.lons[0]).second}"))
}

internal fun StubServer.astroPairJson(rp: Report): JsonObject {
    val ps = (rp.input["people"] as JsonArray).map { BirthAt(it as JsonObject) }
    val names = ps.mapIndexed { i, p -> p.name.ifEmpty { "Партнёр ${i + 1}" } }
    val asp = aspects(Calc.PLANETS.mapIndexed { i, p -> "${p.second} (${names[0]})" to ps[0].lons[i] }, Calc.PLANETS.mapIndexed { i, p -> "${p.second} (${names[1]})" to ps[1].lons[i] }, false)
    return o("id" to rp.id, "demoMode" to false, "names" to names,
        "people" to ps.mapIndexed { i, p -> o("name" to names[i], "timeKnown" to p.timeKnown, "summary" to summary(p), "positions" to positions(p), "wheel" to wheel(p.lons)) },
        "aspects" to asp.take(if (rp.open) 40 else 3).map { (t, orb, ang) -> o("title" to t, "nature" to if (ang == 90 || ang == 180) "tension" else "harmony", "orb" to (orb * 10).roundToInt() / 10.0, "text" to "$t. Текст-заглушка.") },
        "book" to book(rp, names.joinToString(" и "), listOf("Притяжение", "Общение", "Быт", "Будущее")),
        "locked" to if (rp.open) emptyList() else listOf(o("id" to "aspects", "title" to "Все аспекты пары")),
        "price" to if (rp.open) null else PRICES["astro-pair"], "share" to share(rp, url, "Синастрия ${names.joinToString(" и ")}"))
}

internal fun StubServer.solarJson(rp: Report): JsonObject {
    val b = BirthAt(rp.input); val year = rp.str("year")!!.toInt()
    // Solar return: the moment in [year] when the Sun's mean longitude returns to the natal one.
    var t = LocalDateTime.of(year, b.date.monthValue, b.date.dayOfMonth.coerceAtMost(28), 0, 0).minusDays(3)
    var best = t; var bestD = 999.0
    repeat(7 * 48) { val d = abs(Calc.norm(Calc.longitudes(t)[0] - b.lons[0] + 180) - 180); if (d < bestD) { bestD = d; best = t }; t = t.plusMinutes(30) }
    val city = Calc.city(rp.str("yearCityId")?.toDoubleOrNull()?.toInt()) ?: b.city
    val zone = city?.let { ZoneId.of(it.tz) } ?: ZoneOffset.ofTotalSeconds(b.offsetSec)
    val local = best.atOffset(ZoneOffset.UTC).atZoneSameInstant(zone)
    val sb = BirthAt(JsonObject(rp.input + mapOf("birthDate" to JsonPrimitive(Calc.dotted(local.toLocalDate().coerceAtMost(today()))))))
    val lons = Calc.longitudes(best); val who = b.name.ifEmpty { Calc.dotted(b.date) }
    return o("id" to rp.id, "demoMode" to false, "name" to b.name.ifEmpty { null }, "year" to year,
        "at" to o("date" to local.toLocalDate().toString(), "time" to "%02d:%02d".format(local.hour, local.minute), "tz" to (city?.tz ?: zone.id)),
        "summary" to o("sun" to Calc.signOf(lons[0]).second, "moon" to Calc.signOf(lons[1]).second, "asc" to sb.asc?.let { Calc.signOf(it).second }),
        "keys" to listOf("Солнце в знаке ${Calc.signOf(lons[0]).second}", "Луна в знаке ${Calc.signOf(lons[1]).second}"),
        "positions" to Calc.PLANETS.mapIndexed { i, (id, ti) -> posJson(id, ti, lons[i], null) }, "angles" to emptyList<Any>(), "wheel" to wheel(lons),
        "book" to book(rp, "$who на $year год", listOf("Главное в году", "Отношения", "Дела")),
        "narrative" to "Соляр $year для $who. Текст-заглушка стенда.",
        "locked" to if (rp.open) emptyList() else listOf(o("id" to "book", "title" to "Полный разбор года")),
        "price" to if (rp.open) null else PRICES["astro-solar"], "share" to share(rp, url, "Мой соляр $year"))
}

// ---- human design ----
private val CENTERS = linkedMapOf(
    "head" to ("Теменной" to listOf(64, 61, 63)), "ajna" to ("Аджна" to listOf(47, 24, 4, 17, 43, 11)),
    "throat" to ("Горло" to listOf(62, 23, 56, 35, 12, 45, 33, 8, 31, 20, 16)), "g" to ("Джи" to listOf(7, 1, 13, 25, 46, 2, 15, 10)),
    "heart" to ("Сердце" to listOf(21, 40, 26, 51)), "sacral" to ("Сакрал" to listOf(5, 14, 29, 59, 9, 3, 42, 27, 34)),
    "solar" to ("Солнечное сплетение" to listOf(6, 37, 22, 36, 30, 55, 49)), "spleen" to ("Селезёнка" to listOf(48, 57, 44, 50, 32, 28, 18)),
    "root" to ("Корень" to listOf(53, 60, 52, 19, 39, 41, 58, 38, 54)))
private val CHANNELS = listOf(1 to 8, 2 to 14, 3 to 60, 4 to 63, 5 to 15, 6 to 59, 7 to 31, 9 to 52, 10 to 20, 10 to 34, 10 to 57, 11 to 56,
    12 to 22, 13 to 33, 16 to 48, 17 to 62, 18 to 58, 19 to 49, 20 to 34, 20 to 57, 21 to 45, 23 to 43, 24 to 61, 25 to 51, 26 to 44,
    27 to 50, 28 to 38, 29 to 46, 30 to 41, 32 to 54, 34 to 57, 35 to 36, 37 to 40, 39 to 55, 42 to 53, 47 to 64)
private fun centerOf(g: Int) = CENTERS.entries.first { g in it.value.second }.key
private val HD_TYPES = mapOf("generator" to "Генератор", "manifesting-generator" to "Манифестирующий генератор", "projector" to "Проектор",
    "manifestor" to "Манифестор", "reflector" to "Рефлектор")

internal fun StubServer.hdJson(rp: Report): JsonObject {
    val b = BirthAt(rp.input); val who = b.name.ifEmpty { Calc.dotted(b.date) }
    val pl = b.lons + Calc.norm(b.lons[0] + 180)
    val dl = Calc.longitudes(b.utc.minusMinutes((88 / 0.9856474 * 1440).toLong())).let { it + Calc.norm(it[0] + 180) }
    val titles = Calc.PLANETS.map { it.second } + "Земля"; val ids = Calc.PLANETS.map { it.first } + "earth"
    val pa = pl.map { Calc.gateLine(it) }; val da = dl.map { Calc.gateLine(it) }
    val gates = (pa + da).map { it.first }.toSet()
    val chans = CHANNELS.filter { it.first in gates && it.second in gates }
    val defined = chans.flatMap { listOf(centerOf(it.first), centerOf(it.second)) }.toSet()
    val adj = defined.associateWith { c -> chans.flatMap { listOf(centerOf(it.first) to centerOf(it.second), centerOf(it.second) to centerOf(it.first)) }.filter { it.first == c }.map { it.second } }
    fun reach(from: String): Set<String> { val seen = mutableSetOf(from); val q = ArrayDeque(listOf(from)); while (q.isNotEmpty()) adj[q.removeFirst()].orEmpty().forEach { if (seen.add(it)) q.add(it) }; return seen }
    val motorToThroat = "throat" in defined && listOf("sacral", "solar", "heart", "root").any { it in defined && "throat" in reach(it) }
    val type = when {
        defined.isEmpty() -> "reflector"
        "sacral" in defined -> if (motorToThroat) "manifesting-generator" else "generator"
        motorToThroat -> "manifestor"
        else -> "projector"
    }
    val authority = when { "solar" in defined -> "Эмоциональный"; "sacral" in defined -> "Сакральный"; "spleen" in defined -> "Селезёночный"
        "heart" in defined -> "Эго"; "g" in defined -> "Самопроецируемый"; type == "reflector" -> "Лунный"; else -> "Ментальный" }
    val parts = mutableListOf<Set<String>>(); defined.forEach { c -> if (parts.none { c in it }) parts += reach(c) }
    val definition = listOf("Нет определённости", "Одинарная", "Расщеплённая", "Тройная", "Четверная")[parts.size.coerceAtMost(4)]
    val profile = "${pa[0].second}/${da[0].second}"
    val strategy = mapOf("generator" to "Откликаться", "manifesting-generator" to "Откликаться и сообщать", "projector" to "Ждать приглашения", "manifestor" to "Сообщать", "reflector" to "Ждать лунный цикл")[type]!!
    val cross = listOf(pa[0].first, pa[10].first, da[0].first, da[10].first)
    val t = { x: String -> "$x для $who. Текст-заглушка стенда." }
    val sections = if (!rp.open) o("type" to o("title" to HD_TYPES[type], "share" to "", "strategy" to strategy, "text" to t(HD_TYPES[type]!!))) else o(
        "portrait" to o("text" to t("Портрет")), "decisions" to o("text" to t("Решения")), "path" to o("text" to t("Путь")),
        "work" to o("text" to t("Работа")), "people" to o("text" to t("Отношения")), "theme" to o("text" to t("Тема")),
        "type" to o("title" to HD_TYPES[type], "share" to "", "strategy" to strategy, "signature" to "Удовлетворение", "notSelf" to "Раздражение", "aura" to "/static/hd-aura-$type.webp", "text" to t(HD_TYPES[type]!!)),
        "authority" to o("id" to authority, "title" to authority, "text" to t(authority)),
        "profile" to o("id" to profile, "lines" to listOf("Линия ${pa[0].second}", "Линия ${da[0].second}"), "text" to t("Профиль $profile")),
        "centers" to CENTERS.map { (id, v) -> o("id" to id, "title" to v.first, "about" to "", "defined" to (id in defined), "text" to t(v.first), "gates" to v.second.filter { it in gates }) },
        "channels" to chans.map { (a, c) -> o("id" to "$a-$c", "title" to "Канал $a-$c", "text" to t("Канал $a-$c"), "gates" to listOf(a, c), "centers" to listOf(centerOf(a), centerOf(c))) },
        "gates" to gates.sorted().map { g -> o("gate" to g, "title" to "Ворота $g", "text" to t("Ворота $g"), "center" to centerOf(g),
            "activations" to ids.indices.flatMap { i -> listOfNotNull(if (pa[i].first == g) o("side" to "personality", "planet" to titles[i], "line" to pa[i].second) else null, if (da[i].first == g) o("side" to "design", "planet" to titles[i], "line" to da[i].second) else null) }) },
        "cross" to o("title" to "Крест ${cross.joinToString("/")}", "angle" to "Правый угол", "text" to t("Инкарнационный крест"),
            "gates" to cross.mapIndexed { i, g -> o("gate" to g, "role" to listOf("Солнце личности", "Земля личности", "Солнце дизайна", "Земля дизайна")[i], "title" to "Ворота $g", "text" to "") }),
        "variables" to emptyList<Any>())
    return o("id" to rp.id, "name" to b.name.ifEmpty { null }, "demoMode" to false,
        "summary" to o("type" to o("id" to type, "title" to HD_TYPES[type], "text" to "", "aura" to "/static/hd-aura-$type.webp"), "strategy" to strategy, "signature" to "Удовлетворение",
            "notSelf" to "Раздражение", "authority" to o("id" to authority, "title" to authority), "profile" to o("id" to profile, "title" to profile),
            "definition" to o("id" to parts.size.toString(), "title" to definition), "cross" to o("title" to "Крест ${cross.joinToString("/")}", "gates" to cross)),
        "planets" to ids.indices.map { i -> o("id" to ids[i], "title" to titles[i], "personality" to "${pa[i].first}.${pa[i].second}", "design" to "${da[i].first}.${da[i].second}") },
        "bodygraph" to buildString {
            append("""<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 100 100">""")
            CENTERS.keys.forEachIndexed { i, c -> append("""<circle cx="${30 + (i % 3) * 20}" cy="${15 + (i / 3) * 30}" r="8" fill="${if (c in defined) "#8B5CF6" else "none"}" stroke="#8B5CF6"/>""") }
            append("</svg>") },
        "birth" to o("tzSource" to if (b.city != null) "city" else "manual", "tz" to b.tz, "offset" to ZoneOffset.ofTotalSeconds(b.offsetSec).id),
        "variablesAbout" to "", "fixingAbout" to "", "sections" to sections,
        "locked" to if (rp.open) emptyList() else listOf("centers" to "Центры", "channels" to "Каналы", "gates" to "Ворота", "cross" to "Крест").map { o("id" to it.first, "title" to it.second) },
        "price" to if (rp.open) null else PRICES["hd"], "book" to book(rp, who, listOf("Тип", "Авторитет", "Профиль", "Крест")),
        "share" to share(rp, url, "Мой тип — ${HD_TYPES[type]}"), "teasers" to emptyList<Any>(),
        "glossary" to listOf(o("group" to "Основы", "term" to "Тип", "text" to "Способ взаимодействия с миром.")))
}

internal fun StubServer.routeAstro(r: Req): Res? {
    val u = userOf(r)
    fun birthReport(kind: String, extra: Map<String, JsonElement> = emptyMap()): Res {
        birthError(r, r.body, needName = false)?.let { return it }
        val input = JsonObject(r.body + mapOf("birthDate" to JsonPrimitive(Calc.dotted(Calc.date(r.s("birthDate"))!!))) + extra)
        val rp = newReport(r, kind, input)
        return json(200, when (kind) { "astro" -> astroJson(rp); "hd" -> hdJson(rp); else -> solarJson(rp) })
    }
    fun get(kind: String, f: (Report) -> JsonObject) = reports[r.g(0)]?.takeIf { it.kind == kind }?.let { json(200, f(it)) } ?: err(404, "Расчёт не найден")
    return when {
        r.m("GET", "/api/astrology/sky") -> json(200, skyJson())
        r.m("GET", "/api/astrology/pair/config") -> ok("price" to PRICES["astro-pair"], "solarPrice" to PRICES["astro-solar"], "demoMode" to false,
            "own" to (u?.let { me -> reports.values.filter { it.owner == me.id && it.kind == "astro" }.reversed().map { o("id" to it.id, "label" to (it.str("name")?.ifEmpty { null } ?: it.str("birthDate"))) } } ?: emptyList()))
        r.m("POST", "/api/astrology/pair") -> {
            val people = r.arr("people").mapNotNull { it as? JsonObject }.toMutableList()
            r.s("chartId")?.let { id -> people.add(0, reports[id]?.input ?: return err(404, "Карта не найдена")) }
            if (people.size < 2) return err(400, "Нужны данные двоих", "date")
            people.take(2).forEach { p -> birthError(r, p, needName = false)?.let { return it } }
            val norm = people.take(2).map { JsonObject(it + mapOf("birthDate" to JsonPrimitive(Calc.dotted(Calc.date((it["birthDate"] as JsonPrimitive).content)!!)))) }
            val names = norm.map { (it["name"] as? JsonPrimitive)?.content.orEmpty() }
            json(200, astroPairJson(newReport(r, "astro-pair", o("people" to norm, "names" to names))))
        }
        r.m("GET", "/api/astrology/pair/([^/]+)") -> get("astro-pair") { astroPairJson(it) }
        r.m("POST", "/api/astrology/pair/([^/]+)/order") -> orderFor(r, reports[r.g(0)]?.takeIf { it.kind == "astro-pair" })
        r.m("POST", "/api/astrology/solar") -> {
            val year = r.i("year") ?: today().year
            if (year !in 1900..2100) return err(400, "Проверь год", "date")
            val yc = r.s("yearCityId")
            if (yc != null && Calc.city(yc.toDoubleOrNull()?.toInt()) == null) return err(400, "Выбери город из списка подсказок", "place")
            birthReport("astro-solar", mapOf("year" to JsonPrimitive(year)))
        }
        r.m("GET", "/api/astrology/solar/([^/]+)") -> get("astro-solar") { solarJson(it) }
        r.m("POST", "/api/astrology/solar/([^/]+)/order") -> orderFor(r, reports[r.g(0)]?.takeIf { it.kind == "astro-solar" })
        r.m("POST", "/api/astrology") -> birthReport("astro")
        r.m("GET", "/api/astrology/([^/]+)") -> get("astro") { astroJson(it) }
        r.m("POST", "/api/astrology/([^/]+)/order") -> orderFor(r, reports[r.g(0)]?.takeIf { it.kind == "astro" })
        r.m("POST", "/api/human-design") -> birthReport("hd")
        r.m("GET", "/api/human-design/([^/]+)") -> get("hd") { hdJson(it) }
        r.m("POST", "/api/human-design/([^/]+)/order") -> orderFor(r, reports[r.g(0)]?.takeIf { it.kind == "hd" })
        r.m("GET", "/api/astrocartography") -> {
            val me = u ?: return needLogin()
            if (!me.hasBirth) return ok("locked" to false, "needBirth" to true)
            val b = BirthAt(birthJson(me)!!)
            val lines = listOf(0, 1, 3, 4, 5).flatMap { i ->
                val lon = Calc.norm(b.lons[i] - (b.asc ?: b.lons[0]) + (b.city?.lon ?: 37.6)).let { if (it > 180) it - 360 else it }
                listOf("MC" to lon, "IC" to (if (lon > 0) lon - 180 else lon + 180)).map { (ang, l) ->
                    o("planet" to Calc.PLANETS[i].first, "angle" to ang, "title" to "${Calc.PLANETS[i].second} $ang", "lon" to l, "points" to (-60..70 step 10).map { listOf(l, it.toDouble()) })
                }
            }
            val near = { l: Double -> Calc.CITIES.sortedBy { abs(it.lon - l) }.take(3) }
            ok("locked" to !me.plus, "needBirth" to false, "lines" to lines,
                "themes" to listOf("love" to ("Любовь" to 3), "career" to ("Карьера" to 0), "home" to ("Дом" to 1), "care" to ("Забота" to 4)).map { (id, v) ->
                    val ln = lines.filter { (it["planet"] as JsonPrimitive).content == Calc.PLANETS[v.second].first }
                    val l = (ln.first()["lon"] as JsonPrimitive).double
                    o("id" to id, "title" to v.first, "lines" to ln.map { o("planet" to it["planet"], "angle" to it["angle"], "line" to it["title"], "text" to "", "points" to (-60..70 step 10).map { la -> o("lon" to it["lon"], "lat" to la) }) },
                        "cities" to near(l).map { c -> o("name" to c.name, "distanceKm" to (abs(c.lon - l) * 70).roundToInt(), "sign" to Calc.signOf(b.lons[v.second]).second) })
                })
        }
        r.m("GET", "/api/life/(career|love)") -> {
            val me = u ?: return needLogin(); val kind = r.g(0)
            val title = if (kind == "career") "Карьера и призвание" else "Любовь и отношения"
            ok("title" to title, "sections" to listOf("Сильные стороны", "Где искать", "На что обратить внимание"), "open" to me.plus,
                "needBirth" to !me.hasBirth, "noTime" to (me.hasBirth && me.birthTime == null),
                "report" to me.life[kind]?.let { o("text" to it.first, "at" to it.second) })
        }
        r.m("POST", "/api/life/(career|love)") -> {
            val me = u ?: return needLogin(); val kind = r.g(0)
            if (!me.hasBirth) return err(400, "Сначала укажи дату рождения", "date")
            if (!me.plus) return err(402, "Разбор доступен с GarvoVia Плюс")
            val sign = Calc.sunSign(Calc.date(me.birthDate)!!).second
            val text = "## Сильные стороны\n${me.name}, Солнце в знаке $sign: текст-заглушка про ${if (kind == "career") "карьеру" else "любовь"}.\n## Где искать\nТекст-заглушка.\n## На что обратить внимание\nТекст-заглушка."
            me.life[kind] = text to ts(now())
            ok("report" to o("text" to text, "at" to ts(now())))
        }
        r.m("GET", "/api/moon/horoscope") -> {
            val me = u ?: return needLogin()
            val d = dateParam(r)
            if (!me.hasBirth || !me.plus) return ok("text" to emptyList<String>())
            val sign = Calc.sunSign(Calc.date(me.birthDate)!!).second; val m = Calc.moon(d)
            ok("text" to listOf("Гороскоп на $d для знака $sign (${me.name}).", "Луна: ${m.phaseTitle}, ${m.lunarDay}-й лунный день. Текст-заглушка."),
                "focus" to "Фокус дня: ${Calc.SIGNS[m.sign].second}", "image" to "/static/hz-${Calc.SIGNS[m.sign].first}.webp")
        }
        else -> null
    }
}
