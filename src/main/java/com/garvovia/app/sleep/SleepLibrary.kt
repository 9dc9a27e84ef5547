package com.garvovia.app.sleep

import android.content.Context
import android.content.SharedPreferences
import com.garvovia.app.data.Api
import com.garvovia.app.data.ApiError
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Офлайн-кэш «Сна»: треки хранятся в filesDir/sleep, пишутся во временный
 * файл и переименовываются — оборванная загрузка не остаётся поломанным треком.
 * Ещё помнит последний включённый трек.
 */
class SleepLibrary(context: Context, private val api: Api) {
    private val app = context.applicationContext
    private val dir = File(app.filesDir, "sleep").apply { mkdirs() }
    private val prefs = app.getSharedPreferences("sleep", Context.MODE_PRIVATE)

    /** Скачанный непустой файл трека или null, если его ещё нет. */
    fun cached(track: SleepTrack): File? {
        val f = inDir(track.file) ?: return null
        // A zero-length file counts as not downloaded, so file() fetches it again.
        return f.takeIf { it.isFile && it.length() > 0 }
    }

    /** Файл с этим именем внутри папки кэша или null, если имя ведёт за её пределы. */
    private fun inDir(name: String): File? {
        val f = File(dir, name)
        return f.takeIf {
            // The trailing separator keeps a sibling such as "sleep2" from passing the check, and
            // it also rejects the folder itself. If resolving the path throws, the name is
            // refused.
            runCatching { it.canonicalPath.startsWith(dir.canonicalPath + File.separator) }.getOrDefault(false)
        }
    }

    /** Локальный файл, если скачан; иначе — пополнить кэш по требованию. */
    suspend fun file(track: SleepTrack): File = cached(track) ?: download(track)

    private suspend fun download(track: SleepTrack): File = withContext(Dispatchers.IO) {
        val target = inDir(track.file)
            ?: throw ApiError(0, "Не получилось загрузить звук. Попробуй ещё раз.")
        val tmp = inDir("${track.id}.part")
            ?: throw ApiError(0, "Не получилось загрузить звук. Попробуй ещё раз.")
        try {
            api.http.newCall(Request.Builder().url(api.url(track.url)).build()).execute().use { r ->
                if (!r.isSuccessful) throw ApiError(r.code, "Не получилось загрузить звук. Попробуй ещё раз.")
                tmp.outputStream().use { r.body!!.byteStream().copyTo(it) }
            }
            // renameTo reports failure by returning false, not by throwing. Turning it into an
            // IOException sends it through the catch, which deletes the partial file.
            if (!tmp.renameTo(target)) throw java.io.IOException("rename")
            target
        } catch (e: java.io.IOException) {
            tmp.delete()
            throw ApiError(0, "Нет связи с сервером. Проверь интернет и попробуй ещё раз.")
        }
    }

    /** Полностью ли скачана библиотека. */
    fun offline(categories: List<SleepCategory>): Boolean =
        categories.all { it.tracks.all { t -> cached(t) != null } }

    /** Докачать всё с пошаговым прогрессом (current/total). */
    suspend fun downloadAll(categories: List<SleepCategory>, progress: (Int, Int) -> Unit) {
        val all = categories.flatMap { it.tracks }
        // Progress is reported for already-cached tracks too, so it always ends at total. A failed
        // download throws and stops the loop, but earlier tracks stay cached.
        all.forEachIndexed { i, t ->
            if (cached(t) == null) download(t)
            progress(i + 1, all.size)
        }
    }

    /**
     * Setting null removes the key.
     */
    var lastTrack: String?
        get() = prefs.getString("last", null)
        set(value) { prefs.edit().putString("last", value).apply() }
}
