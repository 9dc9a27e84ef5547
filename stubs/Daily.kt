// Stand-in for the app's backend server (used by tests and the start run only):
// mood diary, digests, practices, sleep sounds, energy of the day, moon today.
package com.garvovia.stubs

import kotlinx.serialization.json.*
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import kotlin.math.roundToInt

internal val TAGS = listOf("work" to "Работа", "family" to "Семья", "love" to "Любовь", "health" to "Здоровье", "rest" to "Отдых",
    "money" to "Деньги", "friends" to "Друзья", "sleep" to "Сон")

/** Consecutive days with a mark, ending today (or yesterday if today has none yet). */
internal fun streak(dates: Set<String>): Int {
    var d = today(); if (d.toString() !in dates) d = d.minusDays(1)
    var n = 0; while (d.toString() in dates) { n++; d = d.minusDays(1) }
    return n
}

internal fun diaryWeek(u: User, days: Int): JsonObject {
    val range = (days - 1 downTo 0).map { today().minusDays(it.toLong()).toString() }
    val recs = range.mapNotNull { u.diary[it] }
    fun avg(f: (DiaryRec) -> Int) = if (recs.isEmpty()) null else (recs.map(f).average() * 10).roundToInt() / 10.0
    return o("days" to range.map { d -> u.diary[d].let { o("date" to d, "mood" to it?.mood, "energy" to it?.energy, "tag" to it?.tag) } },
        "count" to recs.size, "mood" to avg { it.mood }, "energy" to avg { it.energy },
        "tags" to recs.mapNotNull { it.tag }.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }
            .map { (t, c) -> o("id" to t, "title" to (TAGS.toMap()[t] ?: t), "count" to c) })
}

internal fun diaryJson(u: User): JsonObject {
    val t = today().toString()
    return o("date" to t, "entry" to u.diary[t]?.let { o("mood" to it.mood, "energy" to it.energy, "tag" to it.tag, "note" to it.note) },
        "streak" to streak(u.diary.keys), "week" to diaryWeek(u, 7), "month" to diaryWeek(u, 30),
        "history" to u.diary.entries.reversed().map { (d, e) -> o("date" to d, "mood" to e.mood, "energy" to e.energy, "tag" to e.tag, "tagTitle" to TAGS.toMap()[e.tag], "note" to e.note) },
        "journal" to u.journal.reversed().map { (p, d, text) -> o("date" to d, "practice" to p, "title" to (PRACTICES.firstOrNull { it.id == p }?.title ?: p), "text" to text, "href" to "/practices/$p") },
        "total" to u.diary.size, "tags" to TAGS.map { o("id" to it.first, "title" to it.second) },
        "questions" to o("mood" to "Какое у тебя настроение?", "energy" to "Сколько сил сегодня?", "tag" to "Что больше всего повлияло на день?", "note" to "Пара слов о дне"))
}

internal class PracticeDef(val id: String, val kind: String, val kindKey: String, val title: String, val minutes: Int, val lead: String,
    val hdTypes: List<String>? = null, val pattern: List<Double>? = null, val lines: List<String> = emptyList(), val music: Boolean = false, val journal: Boolean = false)

internal val PRACTICES = listOf(
    PracticeDef("breath-square", "breath", "breath", "Квадратное дыхание", 5, "Вдох, задержка, выдох, задержка — по 4 счёта.", pattern = listOf(4.0, 0.0, 4.0, 4.0, 4.0)),
    PracticeDef("breath-478", "breath", "breath", "Дыхание 4-7-8", 4, "Успокаивает перед сном.", pattern = listOf(4.0, 0.0, 7.0, 8.0, 0.0)),
    PracticeDef("meditation-body", "meditation", "timer", "Сканирование тела", 10, "Внимание к ощущениям от макушки до стоп.", music = true),
    PracticeDef("meditation-moon", "meditation", "timer", "Лунная медитация", 12, "Настройка на ритм Луны.", music = true, journal = true),
    PracticeDef("affirm-morning", "affirmation", "affirmations", "Утренние аффирмации", 3, "Фразы, чтобы начать день.", lines = listOf("Я встречаю день спокойно.", "Я доверяю себе.", "У меня достаточно сил.")),
    PracticeDef("affirm-evening", "affirmation", "affirmations", "Вечерние аффирмации", 3, "Отпустить прожитый день.", lines = listOf("Я отпускаю сегодняшний день.", "Я благодарю себя.")),
    PracticeDef("journal-gratitude", "journal", "journal", "Дневник благодарности", 5, "Три вещи, за которые спасибо.", journal = true),
    PracticeDef("hd-respond", "meditation", "timer", "Практика отклика", 7, "Для генераторов: слушать отклик тела.", hdTypes = listOf("generator", "manifesting-generator"), music = true),
    PracticeDef("hd-rest", "meditation", "timer", "Отдых проектора", 7, "Восстановить силы без спешки.", hdTypes = listOf("projector"), music = true),
    PracticeDef("hd-inform", "journal", "journal", "Сообщать о намерениях", 5, "Для манифесторов.", hdTypes = listOf("manifestor"), journal = true),
    PracticeDef("hd-moon", "meditation", "timer", "Лунный цикл", 10, "Для рефлекторов.", hdTypes = listOf("reflector"), music = true),
)
internal val KINDS = mapOf("meditation" to "Медитация", "breath" to "Дыхание", "affirmation" to "Аффирмации", "journal" to "Дневник")
internal val MOODS = mapOf("calm" to "Спокойствие", "anxious" to "Тревога", "tired" to "Усталость", "joy" to "Радость")
internal val MOOD_PICK = mapOf("calm" to "meditation-body", "anxious" to "breath-square", "tired" to "breath-478", "joy" to "affirm-morning")

internal fun briefJson(p: PracticeDef) = o("id" to p.id, "kind" to p.kind, "kindKey" to p.kindKey, "kindTitle" to KINDS[p.kind], "title" to p.title,
    "minutes" to p.minutes, "lead" to p.lead, "hdTypes" to p.hdTypes)

internal fun doneJson(u: User?): JsonObject {
    val done = u?.done.orEmpty()
    return o("total" to done.size, "today" to done.count { it.second == today().toString() }, "streak" to streak(done.map { it.second }.toSet()))
}

internal fun StubServer.hdTypeOf(u: User): String? = birthJson(u)?.let {
    runCatching { (hdJson(Report("tmp", null, "hd", it, now()))["summary"]!!.jsonObject["type"]!!.jsonObject["id"]!!.jsonPrimitive.content) }.getOrNull()
}

internal fun practiceJson(p: PracticeDef, u: User?, date: String) = o(
    "id" to p.id, "kind" to p.kind, "kindKey" to p.kindKey, "kindTitle" to KINDS[p.kind], "minutes" to p.minutes, "title" to p.title, "lead" to p.lead,
    "steps" to listOf("Сядь удобно.", "Практика «${p.title}»: ${p.lead}", "Заверши тремя спокойными вдохами."),
    "lines" to p.lines.ifEmpty { listOf("Практика «${p.title}».") },
    "pattern" to p.pattern?.let { o("inhale" to it[0], "inhale2" to it[1], "hold" to it[2], "exhale" to it[3], "holdOut" to it[4], "cycles" to 6) },
    "music" to if (p.music) "/audio/practice-${p.id}.wav" else null, "listen" to if (p.music) "/audio/practice-${p.id}.wav" else null,
    "link" to null, "journal" to p.journal, "caution" to if (p.kind == "breath") "При головокружении вернись к обычному дыханию." else null,
    "source" to "Практика-заглушка стенда", "disclaimer" to "Практики не заменяют медицинскую помощь.",
    "contraindications" to if (p.kind == "breath") listOf("Беременность", "Гипертония") else emptyList(), "audioKind" to if (p.music) "music" else "none",
    "doneToday" to (u?.done?.any { it.first == p.id && it.second == date } == true))

private val NAKSHATRAS = listOf("Ашвини", "Бхарани", "Криттика", "Рохини", "Мригашира", "Ардра", "Пунарвасу", "Пушья", "Ашлеша", "Магха",
    "Пурва-пхалгуни", "Уттара-пхалгуни", "Хаста", "Читра", "Свати", "Вишакха", "Анурадха", "Джйештха", "Мула", "Пурва-ашадха",
    "Уттара-ашадха", "Шравана", "Дхаништха", "Шатабхиша", "Пурва-бхадрапада", "Уттара-бхадрапада", "Ревати")
private val VARA = listOf("Понедельник" to "Луна", "Вторник" to "Марс", "Среда" to "Меркурий", "Четверг" to "Юпитер", "Пятница" to "Венера", "Суббота" to "Сатурн", "Воскресенье" to "Солнце")
internal val MOON_THEMES = listOf("hair" to "Стрижка", "money" to "Деньги", "love" to "Любовь", "health" to "Здоровье", "travel" to "Поездки")

internal fun moonDayJson(d: LocalDate): JsonObject {
    val m = Calc.moon(d); val sg = Calc.SIGNS[m.sign]
    val lon = Calc.norm(218.316 + 13.176396 * Calc.jd2000(d.atTime(12, 0)))
    val nak = NAKSHATRAS[(Calc.norm(lon - 24) / (360.0 / 27)).toInt() % 27]
    val tithi = (m.angle / 12).toInt() + 1; val (vd, vp) = VARA[d.dayOfWeek.value - 1]
    val good = m.lunarDay % 3 != 0
    // In this stub the lunar-day text is a placeholder, "voids" is always empty, the nakshatra
    // nature and the vara colour are constant, and new and full moons get a single event fixed at
    // 12:00, so none of these fields follow real ephemeris timing.
    return o("date" to d.toString(), "phase" to m.phase, "phaseTitle" to m.phaseTitle, "phaseText" to "${m.phaseTitle}: освещено ${m.lit}%.",
        "angle" to m.angle, "lit" to m.lit, "waxing" to (m.angle < 180), "sign" to sg.first, "signTitle" to sg.second, "signText" to "Луна в знаке ${sg.second}.",
        "signs" to listOf(o("sign" to sg.first, "title" to sg.second)), "voids" to emptyList<Any>(), "tithi" to tithi, "ekadashi" to (tithi == 11 || tithi == 26),
        "events" to if (m.phase == "new" || m.phase == "full") listOf(o("time" to "12:00", "title" to m.phaseTitle)) else emptyList(),
        "themes" to MOON_THEMES.associate { (id, t) -> id to "$t: ${if (good) "благоприятно" else "нейтрально"}" },
        "lunarDay" to m.lunarDay, "lunarName" to "${m.lunarDay}-й лунный день", "lunarTitle" to "Лунный день ${m.lunarDay}", "lunarGroup" to if (good) "good" else "neutral",
        "lunarDays" to listOf(o("from" to null, "day" to m.lunarDay, "name" to "${m.lunarDay}-й лунный день", "text" to "Текст-заглушка про ${m.lunarDay}-й лунный день.")),
        "nakshatra" to o("name" to nak, "nature" to "мягкая", "ruler" to vp, "text" to "Накшатра $nak."), "nakshatras" to listOf(o("name" to nak, "text" to "Накшатра $nak.")),
        "vara" to o("day" to vd, "planet" to vp, "text" to "$vd — день планеты $vp.", "colors" to "белый"),
        "text" to "$d: ${m.phaseTitle}, Луна в знаке ${sg.second}, ${m.lunarDay}-й лунный день.", "avoid" to listOf("Спешка"),
        "affirmation" to "Я двигаюсь в ритме Луны.")
}

internal fun StubServer.routeDaily(r: Req): Res? {
    val u = userOf(r)
    return when {
        r.m("GET", "/api/diary") -> { val me = u ?: return needLogin(); json(200, diaryJson(me)) }
        r.m("POST", "/api/diary") -> {
            val me = u ?: return needLogin()
            val mood = r.i("mood"); val energy = r.i("energy"); val tag = r.s("tag"); val note = r.s("note").orEmpty()
            if (mood == null || mood !in 1..5) return err(400, "Отметь настроение от 1 до 5")
            if (energy == null || energy !in 1..5) return err(400, "Отметь энергию от 1 до 5")
            if (tag != null && TAGS.none { it.first == tag }) return err(400, "Неизвестная метка")
            if (note.length > 500) return err(400, "Заметка длиннее 500 символов")
            val date = r.s("date")?.let { Calc.date(it) }?.toString() ?: today().toString()
            me.diary[date] = DiaryRec(mood, energy, tag, note)
            json(200, diaryJson(me))
        }
        r.m("GET", "/api/digests") -> {
            val me = u ?: return needLogin()
            val weeks = me.diary.keys.map { LocalDate.parse(it).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)) }.toSortedSet().reversed()
            ok("items" to weeks.map { ws ->
                val recs = (0..6L).mapNotNull { me.diary[ws.plusDays(it).toString()] }
                val mood = recs.map { it.mood }.average(); val en = recs.map { it.energy }.average()
                o("headline" to "Неделя ${Calc.dotted(ws)}: ${recs.size} ${if (recs.size == 1) "запись" else "записи"}", "weekStart" to ws.toString(), "weekEnd" to ws.plusDays(6).toString(),
                    "text" to "Итоги недели\n\nСреднее настроение: ${"%.1f".format(java.util.Locale.ROOT, mood)}, энергия: ${"%.1f".format(java.util.Locale.ROOT, en)}.\n\n" +
                        "Чаще всего: ${recs.mapNotNull { it.tag }.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key?.let { TAGS.toMap()[it] } ?: "без меток"}.")
            })
        }
        r.m("GET", "/api/practices") -> ok("moods" to MOODS.mapValues { (k, t) -> o("title" to t, "text" to "Практики, когда на душе: ${t.lowercase()}.") },
            "kinds" to KINDS, "practices" to PRACTICES.map { briefJson(it) }, "disclaimer" to "Практики не заменяют медицинскую помощь.")
        r.m("GET", "/api/practices/today") -> {
            val d = dateParam(r); val general = PRACTICES.filter { it.hdTypes == null }
            val day = general[Math.floorMod(d.toEpochDay(), general.size.toLong()).toInt()]
            val personal = u?.let { general[Math.floorMod(d.toEpochDay() + it.id.hashCode(), general.size.toLong()).toInt()] }
            val hdType = u?.let { hdTypeOf(it) }
            val mood = r.q("mood")?.takeIf { it in MOODS }
            ok("date" to d.toString(), "day" to briefJson(day), "personal" to personal?.let { briefJson(it) }, "done" to doneJson(u),
                "hd" to hdType?.let { t -> o("type" to t, "title" to "Для твоего типа", "text" to "Практики под твой тип в дизайне человека.", "practices" to PRACTICES.filter { t in it.hdTypes.orEmpty() }.map { briefJson(it) }) },
                "mood" to mood?.let { m -> o("type" to m, "title" to MOODS[m], "text" to "Когда на душе: ${MOODS[m]!!.lowercase()}.", "practices" to listOf(briefJson(PRACTICES.first { it.id == MOOD_PICK[m] }))) },
                "items" to listOfNotNull(o("practice" to briefJson(day), "reason" to "Практика дня"), personal?.let { o("practice" to briefJson(it), "reason" to "Для тебя") }))
        }
        r.m("GET", "/api/practices/([^/]+)/journal") -> {
            val me = u ?: return needLogin()
            ok("entries" to me.journal.filter { it.first == r.g(0) }.reversed().map { o("date" to it.second, "text" to it.third) })
        }
        r.m("POST", "/api/practices/([^/]+)/journal") -> {
            val me = u ?: return needLogin(); val p = r.g(0)
            if (PRACTICES.none { it.id == p }) return err(404, "Практика не найдена")
            val text = r.s("text").orEmpty(); val date = r.s("date")?.let { Calc.date(it) }?.toString() ?: today().toString()
            if (text.isBlank()) return err(400, "Запись пустая")
            if (text.length > 5000) return err(400, "Запись длиннее 5000 символов")
            me.journal.removeAll { it.first == p && it.second == date }; me.journal += Triple(p, date, text)
            ok("ok" to true)
        }
        r.m("POST", "/api/practices/([^/]+)/(done|complete)") -> {
            val me = u ?: return needLogin(); val p = r.g(0)
            if (PRACTICES.none { it.id == p }) return err(404, "Практика не найдена")
            val date = r.s("date")?.let { Calc.date(it) }?.toString() ?: today().toString()
            if (me.done.none { it == p to date }) me.done += p to date
            json(200, doneJson(me))
        }
        r.m("GET", "/api/practices/([^/]+)") -> {
            val p = PRACTICES.firstOrNull { it.id == r.g(0) } ?: return err(404, "Практика не найдена")
            json(200, practiceJson(p, u, dateParam(r).toString()))
        }
        // Each sleep track here reports the size of the shared WAV and a length of one second, and
        // the /audio route returns that same tone for any file name, so the tracks differ only in
        // id, name and URL.
        r.m("GET", "/api/sleep") -> ok("categories" to listOf("rain" to ("Дождь" to "🌧"), "noise" to ("Шумы" to "〰"), "nature" to ("Природа" to "🌲")).map { (id, v) ->
            o("id" to id, "title" to v.first, "icon" to v.second, "tracks" to listOf("soft", "deep").map { t ->
                o("id" to "$id-$t", "name" to "${v.first}: ${if (t == "soft") "мягкий" else "глубокий"}", "url" to "/audio/sleep-$id-$t.wav", "bytes" to WAV.size, "seconds" to 1) })
        })
        r.m("GET", "/api/energy") -> {
            val me = u ?: return needLogin()
            val d = today(); val m = Calc.moon(d)
            val subOn = me.plus || me.energyUntil?.isAfter(now()) == true
            if (!me.hasBirth) return ok("locked" to false, "needBirth" to true, "date" to d.toString(), "title" to "Энергия дня")
            val bd = Calc.date(me.birthDate)!!
            val dayNum = Calc.reduce9(Calc.digits(d).sum() + Calc.lifePath(bd)); val yn = Calc.yearNumber(bd, d.year)
            // In this stub the unlocked text is one generated sentence plus a placeholder line,
            // and the subscription block is fixed: price 299, 30 trial days and demo mode off.
            ok("locked" to !subOn, "reason" to if (subOn) null else "subscription", "date" to d.toString(), "title" to "Энергия дня: число $dayNum",
                "text" to if (subOn) listOf("${me.name}, сегодня число дня $dayNum, Луна: ${m.phaseTitle}.", "Текст-заглушка стенда.") else listOf("${me.name}, сегодня число дня $dayNum."),
                "cards" to listOf(
                    o("id" to "day", "kicker" to "Число дня", "title" to (Calc.NUM_TITLES[dayNum] ?: "Число $dayNum"), "text" to "Личное число дня $dayNum.", "href" to "/numerology", "num" to dayNum),
                    o("id" to "year", "kicker" to "Энергия года", "title" to Calc.ARCANA[yn], "text" to "Аркан года $yn.", "href" to "/matrix/${d.year}", "num" to yn),
                    o("id" to "moon", "kicker" to "Луна", "title" to m.phaseTitle, "text" to "${m.lunarDay}-й лунный день.", "href" to "/moon", "moon" to m.phase, "moonAngle" to m.angle)),
                "items" to listOf("matrix" to "Матрица судьбы", "numerology" to "Нумерология", "astro" to "Натальная карта", "hd" to "Дизайн человека").map { (k, t) ->
                    val rp = reports.values.lastOrNull { it.owner == me.id && it.kind == k }
                    o("id" to k, "title" to t, "product" to TOOL_OF[k], "open" to (rp?.open == true), "price" to (PRICES[k] ?: PRICES["t1"]), "href" to (reportHref(rp) ?: "/${TOOL_OF[k]}"), "calcId" to rp?.id) },
                "needBirth" to false, "pending" to false,
                "sub" to o("until" to me.energyUntil?.let { ts(it) }, "trial" to (me.energyUntil == null), "price" to 299, "trialDays" to 30, "demoMode" to false))
        }
        r.m("GET", "/api/moon/today") -> {
            val d = r.q("date")?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                ?: r.q("tz")?.let { runCatching { LocalDate.now(java.time.ZoneId.of(it)) }.getOrNull() } ?: today()
            val m = Calc.moon(d)
            val personal = u?.takeIf { it.hasBirth }?.let { me ->
                val sun = (Calc.longitudes(Calc.date(me.birthDate)!!.atTime(12, 0))[0] / 30).toInt()
                val house = Math.floorMod(m.sign - sun, 12) + 1
                // In this stub the personal moon text is a placeholder, the energy value is just
                // the lunar day modulo 5 plus one, and each theme flag depends only on the parity
                // of the house number plus the theme id's length.
                o("house" to house, "sphere" to o("short" to "$house дом", "title" to "Сфера $house-го дома"), "focus" to "Фокус: $house-й дом",
                    "text" to listOf("${me.name}, Луна проходит твой $house-й дом. Текст-заглушка."), "energy" to (m.lunarDay % 5) + 1,
                    "themes" to MOON_THEMES.associate { it.first to ((house + it.first.length) % 2 == 0) }, "avoid" to listOf("Споры"))
            }
            ok("day" to moonDayJson(d), "week" to (-3..3).map { k -> val dd = d.plusDays(k.toLong()); val mm = Calc.moon(dd); o("date" to dd.toString(), "phase" to mm.phase, "angle" to mm.angle, "star" to (k == 0)) },
                "personal" to personal, "advice" to emptyList<Any>(), "themes" to MOON_THEMES.map { o("id" to it.first, "title" to it.second) })
        }
        else -> null
    }
}
