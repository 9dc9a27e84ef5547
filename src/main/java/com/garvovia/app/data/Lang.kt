/*
 * Translates Russian UI text to English using a dictionary loaded from a JSON asset. The
 * dictionary holds exact strings and templates with {N} placeholders, and each template becomes an
 * anchored regex. init or set must run first to pick the language and load the dictionary. tr then
 * consults a cache, splits multi-line text, and passes each line to one, which tries exact matches
 * before templates. Text captured by a template is fed back through tr.
 */
package com.garvovia.app.data

import android.content.Context
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Перевод русского UI-текста на английский на устройстве.
 *
 * Загружает словарь из assets/i18n/en.json и переводит отображаемый русский
 * текст на лету. Когда язык = русский, tr() возвращает строку без изменений.
 */
object Lang {
    private const val PREFS = "lang"

    /** Системные языки, для которых по умолчанию выбирается русский. */
    private val RU_SYSTEM = setOf("ru", "uk", "be", "kk")

    /** Текущий код языка ("ru" или "en"). */
    @Volatile var code: String = "ru"
        private set

    private var exact: Map<String, String> = emptyMap()
    private var patterns: List<Triple<Regex, List<Int>, String>> = emptyList()
    private val cache: ConcurrentHashMap<String, String> = ConcurrentHashMap()

    /** {N} placeholder in templates. */
    private val PLACE = Regex("""\{(\d+)\}""")
    /** Any Cyrillic letter in the text. */
    private val CYR = Regex("""[А-Яа-яЁё]""")

    /** Включён ли английский. */
    val en get() = code == "en"

    /** Был ли язык выбран явно и сохранён в prefs. */
    fun chosen(context: Context): Boolean = context.getSharedPreferences(PREFS, 0).contains("code")

    /** Язык по умолчанию по системной локали. */
    fun systemDefault(): String =
        if (Locale.getDefault().language in RU_SYSTEM) "ru" else "en"

    /** Берёт язык из prefs, иначе по системной локали. */
    fun init(context: Context) {
        val saved = context.getSharedPreferences(PREFS, 0).getString("code", null)
        code = saved ?: systemDefault()
        // The dictionary loads only once. If the asset cannot be read, exact stays empty and the
        // next init or set tries again.
        if (en && exact.isEmpty()) load(context)
    }

    /** Сохраняет выбранный язык и сбрасывает кэш переводов. */
    fun set(context: Context, value: String) {
        context.getSharedPreferences(PREFS, 0).edit().putString("code", value).apply()
        code = value
        // The cache is cleared because its entries were produced under the previous language.
        cache.clear()
        if (en && exact.isEmpty()) load(context)
    }

    private fun load(context: Context) {
        val raw = runCatching {
            context.assets.open("i18n/en.json").bufferedReader().use { it.readText() }
        }.getOrNull() ?: return
        val json = JSONObject(raw)
        val exact = HashMap<String, String>(json.length() * 2)
        val regexes = ArrayList<Triple<Regex, List<Int>, String>>()

        for (key in json.keys()) {
            val value = json.getString(key)
            exact[key] = value
            if (!key.contains(PLACE)) continue
            val parts = key.split(PLACE)
            // Templates with fewer than 3 literal characters are skipped. For example, "{0} {1}"
            // leaves only a space, so it would match almost any text.
            if (parts.joinToString("").trim().length < 3) continue
            // Placeholder numbers in the order they appear in the key.
            val ids = PLACE.findAll(key).map { it.groupValues[1].toInt() }.toList()
            // Literal parts are escaped and joined with lazy groups that also span newlines. For
            // example, "Дом {1}" yields a regex that captures "Луна" from "Дом Луна".
            val rx = Regex("^" + parts.joinToString("([\\s\\S]+?)", transform = { Regex.escape(it) }) + "\$")
            regexes.add(Triple(rx, ids, value))
        }
        this.exact = exact
        // Longer patterns are tried first.
        patterns = regexes.sortedByDescending { it.first.pattern.length }
    }

    /** Returns the English text for Cyrillic input when English is on; otherwise the input unchanged. */
    fun tr(text: String): String {
        if (!en || text.isEmpty() || !CYR.containsMatchIn(text)) return text
        cache[text]?.let { return it }
        val out =
            // Each line is translated on its own.
            if ('\n' in text) text.split('\n').joinToString("\n") { tr(it) }
            else one(text.trim()) ?: text
        // The cache is bounded by dropping every entry once it grows past 5,000.
        if (cache.size > 5_000) cache.clear()
        cache[text] = out
        return out
    }

    /** Переводит одну строку: точное совпадение, затем шаблоны, иначе null. */
    private fun one(s: String): String? {
        exact[s]?.let { return it }
        for ((rx, gids, value) in patterns) {
            val m = rx.matchEntire(s) ?: continue
            // Captured pieces are translated recursively.
            val args = gids.mapIndexed { i, gid -> gid to tr(m.groupValues[i + 1]) }.toMap()
            // A placeholder in the English value that has no captured text is left as it is.
            return PLACE.replace(value) { ph -> args[ph.groupValues[1].toInt()] ?: ph.value }
        }
        return null
    }
}
