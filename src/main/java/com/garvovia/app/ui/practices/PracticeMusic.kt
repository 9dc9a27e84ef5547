/*
 * Plays looping background audio for a practice through one ExoPlayer, keeping the on flag and
 * chosen track id in the practices SharedPreferences. load resolves a source through the app API
 * and prepares it, resume starts playback with a two-second fade toward level, and choose ties
 * selection, persistence and reloading together.
 */
package com.garvovia.app.ui.practices

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.garvovia.app.garvovia

/**
 * Фоновая музыка практики. Сам хранит экземпляр плеера, загрузку нужной музыки,
 * управление громкостью и возможность ставить на паузу / возобновлять с плавным нарастанием громкости.
 * @param context Контекст.
 */
class PracticeMusic(private val context: Context, private val own: String?) {
    private val prefs: SharedPreferences = context.getSharedPreferences("practices", Context.MODE_PRIVATE)

    // Настройки
    var on by mutableStateOf(prefs.getBoolean("music", true))
        private set
    /**
     * A missing key falls back to "own".
     */
    var track by mutableStateOf(prefs.getString("track", "own") ?: "own")
        private set

    private val player = ExoPlayer.Builder(context).build().apply {
        // Looping the single item and starting at zero volume lets resume fade in.
        repeatMode = Player.REPEAT_MODE_ONE
        volume = 0f
    }

    /**
     * Fade-in target, not persisted, so each instance starts at 0.45.
     */
    var level by mutableStateOf(0.45f) // 0..1
        private set

    private var loadedUrl: String? = null
    
    /** Загружает трек по адресу; null или уже загруженный адрес игнорируются. */
    fun load(src: String?) {
        // Skipping an unchanged source avoids restarting playback.
        if (src == null || src == loadedUrl) return
        loadedUrl = src
        val wasPlaying = player.isPlaying
        val url = context.garvovia.api.url(src)
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        // resume returns early when on is false, so wasPlaying alone never restarts music that is
        // switched off.
        if (wasPlaying || on) resume()
    }

    /**
     * Возобновляет музыку. Плавно увеличивает громкость до [level].
     */
        fun resume() {
            // Returning while already playing keeps a second call from restarting the ramp at
            // zero.
            if (!on || loadedUrl == null || player.isPlaying) return
            player.volume = 0f
            player.play()
            // Ступенчатое нарастание громкости за ~2 с, шаги на главном looper.
            val h = Handler(Looper.getMainLooper())
            for (i in 1..20) {
                // Step i sets level*i/20 after i*100 ms: with level 0.45, volume is 0.0225 at 100
                // ms and 0.45 at 2000 ms; steps are skipped if music was turned off meanwhile.
                h.postDelayed({ if (on) player.volume = level * i / 20 }, i * 100L)
            }
        }

    /**
     * Пауза музыки.
     */
    fun pause() {
        player.pause()
    }

    /** Устанавливает громкость. [v] — коэффициент в диапазоне [0..1]. */
        fun setVolume(v: Float) {
            level = v
            // Fade steps still queued from resume read the new level as well.
            player.volume = v
        }

    /**
     * Выбирает трек [id]; null — выключить музыку.
     * @param address адрес трека.
     */
        fun choose(id: String?, address: String?) {
            on = id != null
            prefs.edit().putBoolean("music", on).apply()
            if (id == null) { pause(); return }
            track = id
            prefs.edit().putString("track", id).apply()
            // Pausing makes wasPlaying false inside load, and clearing loadedUrl makes load accept
            // even the same address again.
            player.pause()
            loadedUrl = null
            load(address)
        }

    /** Включает или выключает музыку, не меняя выбранный трек; без загруженного берёт свой трек практики. */
    fun toggle() {
        on = !on
        prefs.edit().putBoolean("music", on).apply()
        if (!on) { pause(); return }
        if (loadedUrl == null) load(own) else resume()
    }

    /** Освобождает ресурсы. */
    fun release() = player.release()
}

/** Музыка практики на время экрана: null, если у практики нет своего звука. */
@Composable
fun rememberPracticeMusic(own: String?): PracticeMusic? {
    if (own == null) return null
    val context = LocalContext.current
    val music = remember(own) { PracticeMusic(context, own) }
    DisposableEffect(music) {
        // Свой трек грузится сразу; выбранный из звуков сна — когда придёт их список.
        if (music.track == "own") music.load(own)
        onDispose { music.release() }
    }
    return music
}
