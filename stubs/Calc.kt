// Stand-in for the app's backend server (used by tests and the start run only):
// the computations — numbers from dates, moon phase, rough planet longitudes, cities, decks.
package com.garvovia.stubs

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin

internal object Calc {
    /** Accepts "DD.MM.YYYY", "DDMMYYYY" and "YYYY-MM-DD"; null when not a real date in 1900..today. */
    fun date(s: String?): LocalDate? {
        val t = s?.trim() ?: return null
        val d = runCatching {
            when {
                Regex("""\d{2}\.\d{2}\.\d{4}""").matches(t) -> LocalDate.of(t.substring(6).toInt(), t.substring(3, 5).toInt(), t.substring(0, 2).toInt())
                Regex("""\d{8}""").matches(t) -> LocalDate.of(t.substring(4).toInt(), t.substring(2, 4).toInt(), t.substring(0, 2).toInt())
                Regex("""\d{4}-\d{2}-\d{2}""").matches(t) -> LocalDate.parse(t)
                else -> null
            }
        }.getOrNull() ?: return null
        return d.takeIf { it.year >= 1900 && !it.isAfter(today()) }
    }

    fun dotted(d: LocalDate) = "%02d.%02d.%04d".format(d.dayOfMonth, d.monthValue, d.year)
    fun validTime(t: String?) = t != null && Regex("""([01]\d|2[0-3]):[0-5]\d""").matches(t)

    fun digits(d: LocalDate) = dotted(d).filter { it.isDigit() }.map { it - '0' }
    fun dsum(n: Int): Int = abs(n).toString().sumOf { it - '0' }
    fun reduce9(n0: Int): Int { var n = abs(n0); while (n > 9 && n != 11 && n != 22 && n != 33) n = dsum(n); return n }
    fun reduce22(n0: Int): Int { var n = abs(n0); while (n > 22) n = dsum(n); return if (n == 0) 22 else n }

    fun lifePath(d: LocalDate) = reduce9(digits(d).sum())

    /** Pythagoras square (Alexandrov): working numbers and counts of digits 1..9. */
    fun square(d: LocalDate): Pair<List<Int>, IntArray> {
        val ds = digits(d)
        val w1 = ds.sum(); val w2 = dsum(w1)
        val firstDay = ds.first { it != 0 }
        val w3 = w1 - 2 * firstDay; val w4 = dsum(w3)
        val counts = IntArray(10)
        (ds + listOf(w1, w2, w3, w4).flatMap { abs(it).toString().map { c -> c - '0' } }).forEach { counts[it]++ }
        return listOf(w1, w2, w3, w4) to counts
    }

    val NUM_TITLES = mapOf(1 to "Лидер", 2 to "Дипломат", 3 to "Творец", 4 to "Строитель", 5 to "Искатель",
        6 to "Хранитель", 7 to "Мудрец", 8 to "Управитель", 9 to "Гуманист", 11 to "Вдохновитель", 22 to "Мастер-строитель", 33 to "Учитель")
    val CELL_TITLES = listOf("", "Характер", "Энергия", "Интерес", "Здоровье", "Логика", "Труд", "Удача", "Долг", "Память")

    val ARCANA = listOf("", "Маг", "Жрица", "Императрица", "Император", "Иерофант", "Влюблённые", "Колесница", "Сила",
        "Отшельник", "Колесо Фортуны", "Справедливость", "Повешенный", "Смерть", "Умеренность", "Дьявол", "Башня",
        "Звезда", "Луна", "Солнце", "Суд", "Мир", "Шут")

    /** Destiny-matrix nodes, key -> arcana 1..22. */
    fun matrix(d: LocalDate): LinkedHashMap<String, Int> {
        val a = reduce22(d.dayOfMonth); val b = reduce22(d.monthValue); val c = reduce22(dsum(d.year))
        val dd = reduce22(a + b + c); val e = reduce22(a + b + c + dd)
        val m = linkedMapOf("a" to a, "b" to b, "c" to c, "d" to dd, "e" to e)
        m["f"] = reduce22(a + b); m["g"] = reduce22(b + c); m["h"] = reduce22(c + dd); m["i"] = reduce22(dd + a)
        m["sky"] = reduce22(b + dd); m["earth"] = reduce22(a + c); m["talent"] = reduce22(b + e); m["money"] = reduce22(dd + e)
        return m
    }
    val NODE_LABELS = mapOf("a" to "Личные качества", "b" to "Таланты от рода", "c" to "Материальная карма", "d" to "Кармический хвост",
        "e" to "Зона комфорта", "f" to "Род отца", "g" to "Род матери", "h" to "Род матери (земля)", "i" to "Род отца (земля)",
        "sky" to "Линия неба", "earth" to "Линия земли", "talent" to "Талант", "money" to "Деньги")
    val NODE_XY = mapOf("a" to (10 to 50), "b" to (50 to 10), "c" to (90 to 50), "d" to (50 to 90), "e" to (50 to 50),
        "f" to (22 to 22), "g" to (78 to 22), "h" to (78 to 78), "i" to (22 to 78), "sky" to (50 to 30), "earth" to (30 to 50),
        "talent" to (50 to 70), "money" to (70 to 50))

    fun matrixSvg(nodes: Map<String, Int>): String = buildString {
        append("""<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 100 100">""")
        append("""<rect x="10" y="10" width="80" height="80" fill="none" stroke="#8B5CF6"/>""")
        append("""<polygon points="50,10 90,50 50,90 10,50" fill="none" stroke="#8B5CF6"/>""")
        nodes.forEach { (k, n) ->
            val (x, y) = NODE_XY[k] ?: (50 to 50)
            append("""<g data-node="$k"><circle class="mx-hit" cx="$x" cy="$y" r="6" fill="#F5F3FF" stroke="#8B5CF6"/>""")
            append("""<text x="$x" y="${y + 2}" font-size="5" text-anchor="middle" fill="#4C1D95">$n</text></g>""")
        }
        append("</svg>")
    }

    fun yearNumber(d: LocalDate, year: Int) = reduce22(d.dayOfMonth + d.monthValue + dsum(year))

    // ---- moon ----
    private val NEW_MOON = LocalDateTime.of(2000, 1, 6, 18, 14).toEpochSecond(ZoneOffset.UTC)
    const val SYNODIC = 29.530588853
    val PHASES = listOf("new" to "Новолуние", "waxingCrescent" to "Растущий серп", "firstQuarter" to "Первая четверть",
        "waxingGibbous" to "Растущая луна", "full" to "Полнолуние", "waningGibbous" to "Убывающая луна",
        "lastQuarter" to "Последняя четверть", "waningCrescent" to "Убывающий серп")

    class Moon(val age: Double, val angle: Double, val lit: Int, val phase: String, val phaseTitle: String, val lunarDay: Int, val sign: Int)

    fun moon(d: LocalDate): Moon {
        val t = d.atTime(12, 0).toEpochSecond(ZoneOffset.UTC)
        val days = (t - NEW_MOON) / 86400.0
        val age = ((days % SYNODIC) + SYNODIC) % SYNODIC
        val angle = age / SYNODIC * 360.0
        val lit = ((1 - cos(Math.toRadians(angle))) / 2 * 100).roundToInt()
        val idx = (floor((angle + 22.5) / 45.0).toInt()) % 8
        val lon = norm(218.316 + 13.176396 * jd2000(d.atTime(12, 0)))
        return Moon(age, (angle * 10).roundToInt() / 10.0, lit, PHASES[idx].first, PHASES[idx].second, floor(age).toInt() + 1, (lon / 30).toInt())
    }

    // ---- zodiac / planets (mean longitudes, rough) ----
    val SIGNS = listOf("aries" to "Овен", "taurus" to "Телец", "gemini" to "Близнецы", "cancer" to "Рак", "leo" to "Лев",
        "virgo" to "Дева", "libra" to "Весы", "scorpio" to "Скорпион", "sagittarius" to "Стрелец", "capricorn" to "Козерог",
        "aquarius" to "Водолей", "pisces" to "Рыбы")
    val PLANETS = listOf("sun" to "Солнце", "moon" to "Луна", "mercury" to "Меркурий", "venus" to "Венера", "mars" to "Марс",
        "jupiter" to "Юпитер", "saturn" to "Сатурн", "uranus" to "Уран", "neptune" to "Нептун", "pluto" to "Плутон")

    fun norm(x: Double) = ((x % 360) + 360) % 360
    fun jd2000(t: LocalDateTime) = (t.toEpochSecond(ZoneOffset.UTC) - LocalDateTime.of(2000, 1, 1, 12, 0).toEpochSecond(ZoneOffset.UTC)) / 86400.0

    /** Longitudes of the ten planets at UTC time [t]. */
    fun longitudes(t: LocalDateTime): List<Double> {
        val d = jd2000(t)
        val sun = norm(280.46 + 0.9856474 * d)
        return listOf(
            sun, norm(218.316 + 13.176396 * d),
            norm(sun + 22 * sin(Math.toRadians(norm(174.8 + 4.0923344 * d)))),
            norm(sun + 45 * sin(Math.toRadians(norm(50.4 + 1.6021302 * d)))),
            norm(355.433 + 0.524039 * d), norm(34.351 + 0.083091 * d), norm(50.077 + 0.033459 * d),
            norm(314.055 + 0.011733 * d), norm(304.349 + 0.005995 * d), norm(238.93 + 0.003975 * d),
        )
    }
    fun signOf(lon: Double) = SIGNS[(norm(lon) / 30).toInt()]
    fun deg(lon: Double): String { val x = norm(lon) % 30; return "${x.toInt()}°%02d′".format(((x - x.toInt()) * 60).toInt()) }
    fun sunSign(d: LocalDate) = signOf(longitudes(d.atTime(12, 0))[0])

    // ---- human design gates ----
    val GATES = listOf(41, 19, 13, 49, 30, 55, 37, 63, 22, 36, 25, 17, 21, 51, 42, 3, 27, 24, 2, 23, 8, 20, 16, 35, 45, 12, 15, 52,
        39, 53, 62, 56, 31, 33, 7, 4, 29, 59, 40, 64, 47, 6, 46, 18, 48, 57, 32, 50, 28, 44, 1, 43, 14, 34, 9, 5, 26, 11, 10, 58, 38, 54, 61, 60)
    fun gateLine(lon: Double): Pair<Int, Int> {
        val x = norm(lon - 302.0) / 5.625
        return GATES[x.toInt() % 64] to ((x - x.toInt()) * 6).toInt() + 1
    }

    // ---- cities ----
    class City(val id: Int, val name: String, val region: String, val country: String, val lat: Double, val lon: Double, val tz: String) {
        val label get() = "$name, $country"
    }
    val CITIES = listOf(
        City(1, "Москва", "Москва", "Россия", 55.7558, 37.6173, "Europe/Moscow"),
        City(2, "Санкт-Петербург", "Санкт-Петербург", "Россия", 59.9343, 30.3351, "Europe/Moscow"),
        City(3, "Новосибирск", "Новосибирская область", "Россия", 55.0084, 82.9357, "Asia/Novosibirsk"),
        City(4, "Екатеринбург", "Свердловская область", "Россия", 56.8389, 60.6057, "Asia/Yekaterinburg"),
        City(5, "Казань", "Татарстан", "Россия", 55.7961, 49.1064, "Europe/Moscow"),
        City(6, "Нижний Новгород", "Нижегородская область", "Россия", 56.3269, 44.0059, "Europe/Moscow"),
        City(7, "Владивосток", "Приморский край", "Россия", 43.1155, 131.8855, "Asia/Vladivostok"),
        City(8, "Минск", "Минская область", "Беларусь", 53.9045, 27.5615, "Europe/Minsk"),
        City(9, "Киев", "Киев", "Украина", 50.4501, 30.5234, "Europe/Kyiv"),
        City(10, "Алматы", "Алматы", "Казахстан", 43.2220, 76.8512, "Asia/Almaty"),
        City(11, "Ташкент", "Ташкент", "Узбекистан", 41.2995, 69.2401, "Asia/Tashkent"),
        City(12, "Лондон", "Англия", "Великобритания", 51.5074, -0.1278, "Europe/London"),
        City(13, "Париж", "Иль-де-Франс", "Франция", 48.8566, 2.3522, "Europe/Paris"),
        City(14, "Берлин", "Берлин", "Германия", 52.5200, 13.4050, "Europe/Berlin"),
        City(15, "Нью-Йорк", "Нью-Йорк", "США", 40.7128, -74.0060, "America/New_York"),
        City(16, "Тбилиси", "Тбилиси", "Грузия", 41.7151, 44.8271, "Asia/Tbilisi"),
    )
    fun city(id: Int?) = CITIES.firstOrNull { it.id == id }
    fun searchCities(q: String): List<City> {
        val s = q.trim().lowercase().replace('ё', 'е')
        if (s.isEmpty()) return emptyList()
        fun n(c: City) = c.name.lowercase().replace('ё', 'е')
        return CITIES.filter { n(it).startsWith(s) } + CITIES.filter { !n(it).startsWith(s) && n(it).contains(s) }
    }

    // ---- tarot deck: 22 majors + 4 suits x 14 ----
    class Card(val id: String, val suit: String, val rank: Int, val title: String) {
        val image get() = "/static/tarot/$suit-$rank.webp"
    }
    val SUITS = listOf("wands" to "Жезлов", "cups" to "Кубков", "swords" to "Мечей", "pentacles" to "Пентаклей")
    private val RANKS = listOf("", "Туз", "Двойка", "Тройка", "Четвёрка", "Пятёрка", "Шестёрка", "Семёрка", "Восьмёрка",
        "Девятка", "Десятка", "Паж", "Рыцарь", "Королева", "Король")
    private val MAJORS = listOf("Шут", "Маг", "Верховная Жрица", "Императрица", "Император", "Иерофант", "Влюблённые", "Колесница",
        "Сила", "Отшельник", "Колесо Фортуны", "Справедливость", "Повешенный", "Смерть", "Умеренность", "Дьявол", "Башня",
        "Звезда", "Луна", "Солнце", "Суд", "Мир")
    val DECK: List<Card> = MAJORS.mapIndexed { i, t -> Card("major-$i", "major", i, t) } +
        SUITS.flatMap { (s, st) -> (1..14).map { Card("$s-$it", s, it, "${RANKS[it]} $st") } }
    fun card(id: String?) = DECK.firstOrNull { it.id == id }

    // ---- runes: Elder Futhark ----
    val RUNES = listOf("fehu" to "Феху", "uruz" to "Уруз", "thurisaz" to "Турисаз", "ansuz" to "Ансуз", "raidho" to "Райдо",
        "kenaz" to "Кеназ", "gebo" to "Гебо", "wunjo" to "Вуньо", "hagalaz" to "Хагалаз", "naudiz" to "Наутиз", "isa" to "Иса",
        "jera" to "Йера", "eihwaz" to "Эйваз", "perthro" to "Перт", "algiz" to "Альгиз", "sowilo" to "Соулу", "tiwaz" to "Тейваз",
        "berkano" to "Беркана", "ehwaz" to "Эваз", "mannaz" to "Манназ", "laguz" to "Лагуз", "ingwaz" to "Ингуз",
        "dagaz" to "Дагаз", "othala" to "Отала")
    val RUNE_KEYS = listOf("богатство", "сила", "защита", "знание", "путь", "огонь", "дар", "радость", "град", "нужда", "лёд",
        "урожай", "тис", "тайна", "лось", "солнце", "воин", "берёза", "конь", "человек", "вода", "плодородие", "день", "наследие")
    /** Gebo and Isa cannot be reversed. */
    val SYMMETRIC = setOf("gebo", "isa", "hagalaz", "ingwaz", "dagaz", "sowilo", "eihwaz", "naudiz", "jera")
    fun runeStrokes(n: Int): List<List<Double>> {
        val stave = listOf(5.0, 0.0, 5.0, 10.0)
        val k = n % 4
        val branch = when (k) { 0 -> listOf(5.0, 2.0, 8.0, 0.0); 1 -> listOf(5.0, 0.0, 8.0, 4.0); 2 -> listOf(5.0, 3.0, 8.0, 5.0); else -> listOf(2.0, 3.0, 8.0, 7.0) }
        return if (n == 10) listOf(stave) else listOf(stave, branch) + if (n % 3 == 0) listOf(listOf(5.0, 5.0, 8.0, 3.0 + k)) else emptyList()
    }
}
