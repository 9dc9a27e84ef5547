package com.garvovia.app.sleep

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.garvovia.app.MainActivity
import com.google.common.util.concurrent.Futures
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Plays the sleep collection with its own ExoPlayer and MediaSession. Whenever
 * the sleep timer has an end time, playback fades out over [SleepTimer.FADE_MS]
 * before it and then pauses; a backup alarm pauses it if the fade doesn't run.
 */
class SleepService : MediaSessionService() {

    private var session: MediaSession? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @OptIn(UnstableApi::class)
    override fun onCreate() {
        super.onCreate()
        val player = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                /*handleAudioFocus=*/ true
            )
            // Headphones unplugged mid-sentence must not become a loudspeaker.
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_LOCAL)
            .build()
        // Loop the current track until the timer stops it.
        player.repeatMode = Player.REPEAT_MODE_ONE

        val openUi = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        session = MediaSession.Builder(this, player)
            .setSessionActivity(openUi)
            .setCallback(Tracks())
            .build()

        SleepTimer.restore(this)
        scope.launch {
            // collectLatest cancels the running fade whenever the end changes or becomes null, so
            // an old ramp never finishes. The alarm is reset before fadeAt because fadeAt suspends
            // until the window.
            SleepTimer.endsAt.collectLatest { end ->
                backupAlarm(end)
                if (end != null) fadeAt(player, end)
            }
        }
    }

    /**
     * The in-process fade is best-effort: if the service is killed the fade dies
     * with it. This alarm delivers [ACTION_TIMER_END] to pause playback anyway;
     * a null end only cancels it.
     */
    private fun backupAlarm(end: Long?) {
        val am = getSystemService(AlarmManager::class.java) ?: return
        val pi = PendingIntent.getService(
            this, 1,
            Intent(this, SleepService::class.java).setAction(ACTION_TIMER_END),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Cancel matches by intent equality, so this removes the alarm for any previous end before
        // a new one is set.
        am.cancel(pi)
        // A hair past the window: let the live fade get there first so the two
        // paths don't race to the floor-pause at different volumes.
        if (end != null) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, end + SleepTimer.FADE_MS / 6, pi)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_TIMER_END) {
            // Volume is reset here too, since the live fade may have been partway down when the
            // alarm fired.
            session?.let { s -> s.player.pause(); s.player.volume = 1f }
            // Clearing emits null, which cancels any fade still running in the collector.
            SleepTimer.clear(this)
            return START_NOT_STICKY
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Wait out the window, then take the volume down to nothing over FADE_MS in
     * 60 steps, pause and clear the timer.
     */
    private suspend fun fadeAt(player: ExoPlayer, end: Long) {
        // If the window has already begun, there is no wait and the ramp runs its full length past
        // end. The backup alarm may then pause first.
        delay((end - SleepTimer.FADE_MS - System.currentTimeMillis()).coerceAtLeast(0L))
        // 60 steps of 500 ms make the 30 s window. Step 60 reaches exactly 0 before the pause.
        val steps = 60
        try {
            for (i in 1..steps) {
                player.volume = 1f - i.toFloat() / steps
                delay(SleepTimer.FADE_MS / steps)
            }
            player.pause()
            SleepTimer.clear(this)
        } finally {
            // Back to full volume however the ramp ended, so the next playback
            // doesn't start silent.
            player.volume = 1f
        }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session

    override fun onTaskRemoved(rootIntent: Intent?) {
        // App swiped away. Keep going only if something is actually playing.
        val player = session?.player
        // With no queue, or nothing set to play, there is no reason to keep the service.
        if (player == null || !player.playWhenReady || player.mediaItemCount == 0) stopSelf()
    }

    override fun onDestroy() {
        scope.cancel()
        // The session does not release its player, so both are released.
        session?.run { player.release(); release() }
        session = null
        super.onDestroy()
    }

    /**
     * Points each added item at the file named by its media id under
     * filesDir/sleep. Items whose id leads outside that folder are dropped.
     */
    private inner class Tracks : MediaSession.Callback {
        /**
         * Rejected ids are left out, so the returned list can be shorter than the request, or
         * empty.
         */
        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
        ) = Futures.immediateFuture(mediaItems.mapNotNull { item ->
            sleepFile(item.mediaId)?.let { file ->
                item.buildUpon()
                    .setUri(Uri.fromFile(file))
                    .build()
            }
        }.toMutableList())

        private fun sleepFile(name: String): File? {
            // canonicalFile resolves ".." and symlinks, so "../x" becomes filesDir/x and fails the
            // prefix check.
            val base = File(filesDir, "sleep").canonicalFile
            val file = File(base, name).canonicalFile
            // The trailing separator rejects a sibling such as "sleep2" and the folder itself,
            // which an empty id resolves to.
            return if (file.path.startsWith(base.path + File.separator)) file else null
        }
    }

    companion object {
        const val ACTION_TIMER_END = "com.garvovia.app.sleep.TIMER_END"
    }
}
