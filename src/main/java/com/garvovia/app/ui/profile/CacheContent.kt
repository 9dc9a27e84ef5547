/*
 * Shows how much disk space the API cache uses and offers a button that clears the API cache plus
 * Coil's disk and memory image caches. The size is read off the main thread when the section first
 * appears and kept in state that stays null while loading. It is read again after each clear, so
 * the label updates.
 */
package com.garvovia.app.ui.profile

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import coil.Coil
import com.garvovia.app.garvovia
import com.garvovia.app.ui.components.GhostPill
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.theme.Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Раздел «Кэш»: показывает размер кэша API на диске и даёт кнопку
 * «Очистить кэш» (кэш API + дисковый и memory-кэш изображений Coil).
 */
@Composable
internal fun ColumnScope.CacheContent(context: Context) {
    val app = context.garvovia
    val scope = rememberCoroutineScope()
    // null = считаем; обновляется после clear.
    val sizeBytes = remember { mutableStateOf<Long?>(null) }
    // With Unit as the key, the size is read once when the section enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        sizeBytes.value = withContext(Dispatchers.IO) { app.api.cacheBytes() }
    }
    Text("Кэш", style = Type.body)
    // Divides bytes by 1024² and rounds to one decimal in the default locale, so 1,572,864 bytes
    // shows as 1.5. While the size is still null, an ellipsis is shown.
    val mb = sizeBytes.value?.let { String.format("%.1f", it / (1024.0 * 1024.0)) } ?: "…"
    Text(
        "Сохранено на телефоне: $mb МБ",
        style = Type.small,
    )
    GhostPill(
        text = "Очистить кэш",
        onClick = {
            scope.launch {
                // All three clears finish on IO before the size is re-read, so the new figure
                // reflects the emptied cache. The safe calls skip any cache the loader was built
                // without.
                withContext(Dispatchers.IO) {
                    app.api.forget()
                    val loader = Coil.imageLoader(app)
                    loader.diskCache?.clear()
                    loader.memoryCache?.clear()
                }
                sizeBytes.value = withContext(Dispatchers.IO) { app.api.cacheBytes() }
            }
        },
    )
}
