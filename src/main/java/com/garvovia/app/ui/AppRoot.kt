/*
 * Chooses the top-level screen from the session's current /api/me snapshot and runs the two
 * effects that feed it: an initial refresh that the user can retry, and handling of provider
 * sign-in returns that arrive through the shared returns flow. AppRoot recomposes whenever
 * session.me or the pending Uri changes, and the when-branches are checked in order. The returns
 * flow is also handed to MainScreen, and AppRoot clears it only after handling an /auth uri.
 * DeletedScreen posts a restore request and then refreshes the session, so AppRoot re-evaluates
 * its branches against the new me.
 */
package com.garvovia.app.ui

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garvovia.app.ui.components.Text
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.Me
import com.garvovia.app.garvovia
import com.garvovia.app.ui.auth.AuthScreen
import com.garvovia.app.ui.components.CtaButton
import com.garvovia.app.ui.components.ErrorText
import com.garvovia.app.ui.components.GhostPill
import com.garvovia.app.ui.components.LoadFailed
import com.garvovia.app.ui.components.Orrery
import com.garvovia.app.ui.components.SpaceBackground
import com.garvovia.app.ui.main.MainScreen
import com.garvovia.app.ui.theme.Type
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Formats the purge timestamp as the day number without a leading zero, followed by the full
 * Russian month name.
 */
private val RU_DAY = DateTimeFormatter.ofPattern("d MMMM", Locale.forLanguageTag("ru"))

// Switches on the session's /api/me state: me == null → splash/error, me.deleted → restore screen,
// me.user == null → auth, otherwise main. If /api/me fails before anything is loaded, a retry screen is shown.
@Composable
fun AppRoot(returns: MutableStateFlow<Uri?>) {
    val context = LocalContext.current
    val session = context.garvovia.session
    // Collection pauses while the lifecycle is below STARTED, so me can be stale until the screen
    // is visible again.
    val me by session.me.collectAsStateWithLifecycle()
    val pendingReturn by returns.collectAsStateWithLifecycle()
    var loadError by remember { mutableStateOf<String?>(null) }
    var browserError by remember { mutableStateOf<String?>(null) }
    // Only changes through the retry button, and each change restarts the refresh effect below.
    var loadAttempt by remember { mutableIntStateOf(0) }

    // Re-runs whenever the retry action on the load-error screen bumps the attempt counter.
    LaunchedEffect(loadAttempt) {
        // Clearing the error first means that during a retry with me still null, AppRoot shows the
        // Launch splash instead of the retry screen until refresh settles.
        loadError = null
        try {
            session.refresh()
        } catch (caught: ApiError) {
            // Only ApiError becomes a message here. A failure after me has already loaded sets
            // loadError, but the first branch needs me == null, so no retry screen appears.
            loadError = caught.message
        }
    }

    // Provider sign-in returns here with an /auth uri. The result of finishProvider (or the error message)
    // becomes the auth screen's error; either way the pending return is consumed afterwards.
    LaunchedEffect(pendingReturn) {
        // Setting returns.value to null below changes the key and relaunches this effect, which
        // then exits here.
        val uri = pendingReturn ?: return@LaunchedEffect
        // Uris with other paths stay in the flow untouched, so MainScreen can still receive them.
        if (uri.path?.startsWith("/auth") != true) return@LaunchedEffect
        browserError = try {
            session.finishProvider(uri)
        } catch (caught: ApiError) {
            caught.message
        }
        // Runs after success and after a caught ApiError, so the same uri is not processed twice.
        returns.value = null
    }

    when {
        // Nothing loaded yet and the load failed: show only the retry screen.
        me == null && loadError != null -> SpaceBackground {
            LoadFailed(
                message = loadError!!,
                onRetry = { loadAttempt++ },
                modifier = Modifier
                    .safeDrawingPadding()
                    .padding(top = 120.dp),
            )
        }
        // Covers both the very first load and a retry that is still in flight.
        me == null -> SpaceBackground { Launch() }
        // Checked before user, so a deleted account gets the restore screen even if the user field
        // is set.
        me!!.deleted != null -> DeletedScreen(me!!)
        me!!.user == null -> AuthScreen(me!!, browserError)
        else -> MainScreen(me!!, returns)
    }
}

// Splash shown while the session is still loading.
@Composable
internal fun Launch() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Orrery(Modifier.widthIn(max = 340.dp))
        Spacer(Modifier.height(20.dp))
        Text("GarvoVia", style = Type.h1.copy(fontSize = 40.sp, lineHeight = 44.sp))
    }
}

/**
 * Offers to restore a deleted account or to log out. It is reached only when me.deleted is
 * non-null, which makes the !! on deleted hold.
 */
@Composable
private fun DeletedScreen(me: Me) {
    val context = LocalContext.current
    val session = context.garvovia.session
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // If purgeAt is missing or not a valid offset date-time, until is null and the generic text
    // without a date is shown.
    val until = runCatching { OffsetDateTime.parse(me.deleted!!.purgeAt).format(RU_DAY) }.getOrNull()

    SpaceBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Аккаунт удалён", style = Type.h1)
            Spacer(Modifier.height(10.dp))
            Text(
                if (until != null) "Данные аккаунта хранятся до $until. " +
                    "До этого дня его можно восстановить — со всеми расчётами и покупками."
                else "Аккаунт можно восстановить, пока его данные хранятся.",
                style = Type.body,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(20.dp))
            // Shows the message from the most recent failed restore attempt.
            ErrorText(error)
            CtaButton(
                text = "Восстановить аккаунт",
                onClick = {
                    busy = true
                    scope.launch {
                        try {
                            context.garvovia.api.post("/api/me/restore")
                            // Without this refresh, me would keep its deleted field and the user
                            // would stay on this screen after a successful restore.
                            session.refresh()
                        } catch (caught: ApiError) {
                            error = caught.message
                        } finally {
                            // In finally, so the button becomes usable again after either success
                            // or an ApiError.
                            busy = false
                        }
                    }
                },
                busy = busy,
            )
            Spacer(Modifier.height(12.dp))
            // Logout runs in this screen's composition scope and has no busy state, so repeated
            // taps can launch it more than once.
            GhostPill(text = "Выйти", onClick = { scope.launch { session.logout() } })
        }
    }
}
