/*
 * Shows the app-update prompt driven by the shared AppUpdates.state. UpdateBanner collects that
 * state, decides whether the panel is visible and hosts UpdateBody, which shows the version, a
 * hint, progress or error, and action pills. versionOf pulls the version out of the four states
 * that carry one; for any other state both composables show nothing. Dismissal is remembered as a
 * version code, so a higher code brings the banner back.
 */
package com.garvovia.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garvovia.app.data.AppUpdates
import com.garvovia.app.data.AppVersion
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import kotlinx.coroutines.launch

/** Размер файла в мегабайтах, округлённый; пустая строка, если размер не больше нуля. */
private fun mb(bytes: Long): String =
    if (bytes <= 0L) "" else "${(bytes + 512 * 1024) / (1024 * 1024)} МБ"

/**
 * Returns null for every state without a version, and callers treat that as "nothing to show".
 */
private fun versionOf(s: AppUpdates.State): AppVersion? = when (s) {
    is AppUpdates.State.Available -> s.v
    is AppUpdates.State.Downloading -> s.v
    is AppUpdates.State.Ready -> s.v
    is AppUpdates.State.Failed -> s.v
    else -> null
}

/**
 * Сердце обновления: текст + прогресс + кнопки.
 * onLater можно не давать: тогда кнопки «Позже» нет.
 */
@Composable
fun UpdateBody(s: AppUpdates.State, onLater: (() -> Unit)? = null) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Returns before emitting any UI, so an unexpected state renders an empty body.
    val v = versionOf(s) ?: return

    Text("Вышла новая версия ${v.version}", style = Type.h3)
    Spacer(Modifier.height(6.dp))
    when (s) {
        is AppUpdates.State.Available -> {
            // trim drops the trailing space when the size is unknown and only the first sentence
            // remains.
            Text(
                ("В ней исправления и новое. " + if (v.size > 0L) "Файл — ${mb(v.size)}." else "").trim(),
                style = Type.small,
            )
        }
        is AppUpdates.State.Downloading -> {
            // A zero total gives 0f instead of dividing by zero; 5 MB done of 20 MB gives 0.25.
            val f = if (s.total > 0) s.done.toFloat() / s.total else 0f
            LinearProgressIndicator(
                progress = { f },
                modifier = Modifier.fillMaxWidth(),
                color = Palette.accent,
                trackColor = Palette.ghost,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "Скачиваем: ${mb(s.done)} из ${mb(s.total)}",
                style = Type.small,
            )
        }
        is AppUpdates.State.Ready ->
            Text("Обновление скачано. Нажми «Установить» — данные и вход сохранятся.", style = Type.small)
        is AppUpdates.State.Failed ->
            Text(s.message, style = Type.small.copy(color = Palette.gold))
        else -> {}
    }

    // Пока идёт скачивание — кнопок нет.
    if (s is AppUpdates.State.Downloading) return

    Spacer(Modifier.height(12.dp))
    Actions {
        // Failed and Available both fall to the "Обновить" pill, so it also serves as a retry.
        if (s is AppUpdates.State.Ready) {
            GhostPill("Установить", { AppUpdates.install(ctx) }, bold = true)
        } else {
            // The coroutine lives in the composition's scope and is cancelled if the body leaves
            // composition; install runs only when download reports true.
            GhostPill("Обновить", { scope.launch { if (AppUpdates.download(ctx, v)) AppUpdates.install(ctx) } }, bold = true)
        }
        onLater?.let { GhostPill("Позже", it) }
    }
}

/**
 * Плавающая плашка обновления. Позже = скрыть до следующего номера версии;
 * во время скачивания плашка видна всегда.
 */
@Composable
fun UpdateBanner(modifier: Modifier = Modifier) {
    val state by AppUpdates.state.collectAsStateWithLifecycle()
    // Zero means nothing was dismissed, and rememberSaveable keeps the value across configuration
    // changes.
    var laterCode by rememberSaveable { mutableIntStateOf(0) }
    val v = versionOf(state)
    // With laterCode 42, Available code 42 is hidden, Downloading code 42 is shown, and Available
    // code 43 is shown.
    val visible = v != null && (laterCode != v.code || state is AppUpdates.State.Downloading)

    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
        exit = slideOutVertically(targetOffsetY = { it }) + fadeOut(),
    ) {
        Panel {
            // Dismissing stores the current code, which hides the banner until that code changes.
            UpdateBody(state, onLater = { laterCode = v?.code ?: 0 })
        }
    }
}
