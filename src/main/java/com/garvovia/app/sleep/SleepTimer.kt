package com.garvovia.app.sleep

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Sleep timer. What is stored is an *end time* in shared preferences, so it
 * survives process death and is re-read on [restore].
 */
object SleepTimer {

    /** The window over which the volume goes from full to nothing. */
    const val FADE_MS = 30_000L

    private const val PREFS = "sleep-timer"
    private val _endsAt = MutableStateFlow<Long?>(null)
    val endsAt = _endsAt.asStateFlow()

    fun restore(context: Context) {
        // A missing key reads as 0 and is dropped below like any past time.
        val stored = context.getSharedPreferences(PREFS, 0).getLong("end", 0L)
        // A deadline in the past has already passed; nothing to restore.
        _endsAt.value = if (stored > System.currentTimeMillis()) stored else null
    }

    fun start(context: Context, minutes: Int) {
        // The multiply is done in Long. For example, 45 minutes gives now + 2,700,000 ms.
        val end = System.currentTimeMillis() + minutes * 60_000L
        context.getSharedPreferences(PREFS, 0).edit().putLong("end", end).apply()
        // Zero or negative minutes put the end at or before now, so the fade starts at once.
        _endsAt.value = end
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, 0).edit().remove("end").apply()
        _endsAt.value = null
    }
}
