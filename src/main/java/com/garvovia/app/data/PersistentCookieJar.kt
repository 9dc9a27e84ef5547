/*
 * Keeps OkHttp cookies in a private SharedPreferences file, so they survive restarts, and mirrors
 * them in an in-memory map under the same keys. The constructor rebuilds the map from the stored
 * strings. Saving and loading update both copies and drop expired cookies, and @Synchronized makes
 * them share one lock.
 */
package com.garvovia.app.data

import android.content.Context
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * CookieJar, сохраняющий куки в SharedPreferences между запусками.
 * Ключ хранения: "имя|домен|путь".
 */
class PersistentCookieJar(context: Context) : CookieJar {
    private val prefs = context.getSharedPreferences("cookies", Context.MODE_PRIVATE)
    private val store = mutableMapOf<String, Cookie>()

    init {
        prefs.all.forEach { (key, value) ->
            val domain = key.substringAfter('|').substringBefore('|')
            // Non-string values and strings that fail to parse give null and are skipped.
            val cookie = (value as? String)?.let { Cookie.parse("https://$domain/".toHttpUrl(), it) }
            if (cookie != null) store[key] = cookie
        }
    }

    private fun keyOf(c: Cookie) = "${c.name}|${c.domain}|${c.path}"

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val now = System.currentTimeMillis()
        val editor = prefs.edit()
        for (c in cookies) {
            val key = keyOf(c)
            if (c.expiresAt <= now) {          // сервер удаляет куку — чистим и мы
                store.remove(key)
                editor.remove(key)
            } else {
                store[key] = c
                editor.putString(key, c.toString())
            }
        }
        // apply writes to disk asynchronously, but the map already holds the change, so the next
        // load sees it.
        editor.apply()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        // истёкшие куки удаляются из памяти и из хранилища
        val expired = store.filterValues { it.expiresAt <= now }.keys
        if (expired.isNotEmpty()) {
            val editor = prefs.edit()
            for (key in expired) {
                store.remove(key)
                editor.remove(key)
            }
            editor.apply()
        }
        // Only cookies whose domain, path and secure rules match the request URL are returned.
        return store.values.filter { it.matches(url) }
    }

    @Synchronized
    fun clear() {
        // Both the memory map and the stored copy are emptied, so cleared cookies do not return
        // after a restart.
        store.clear()
        prefs.edit().clear().apply()
    }
}
