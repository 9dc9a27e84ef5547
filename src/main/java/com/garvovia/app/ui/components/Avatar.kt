/*
 * Shows the signed-in user's avatar and lets them change it. Both composables seed a Remote holder
 * for the preset list from whatever api.peek already has for /api/avatars, then refetch it in a
 * LaunchedEffect that keeps any earlier value on failure. Avatar chooses a photo URL, a preset SVG
 * matched by id, or an initial letter from the avatar's kind. AvatarPicker posts either a preset
 * id or a photo. A photo is decoded on the IO dispatcher and turned into a 256px JPEG data URL by
 * shrink. After a save it refreshes the session and dismisses the sheet.
 */
package com.garvovia.app.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.garvovia.app.garvovia
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.AvatarsView
import com.garvovia.app.data.Me
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Render the signed-in user's avatar — bitmapped photo, embedded SVG, or initial
 *  letter — at a given size. Falls back to the gradient + first-letter placeholder. */
@Composable
fun Avatar(me: Me?, size: Dp, modifier: Modifier = Modifier) {
    val api = LocalContext.current.garvovia.api

    // Keyed on the path string, so the holder survives recomposition. A peeked element that fails
    // to decode becomes null through runCatching instead of throwing.
    val presets = remember("/api/avatars") {
        Remote<AvatarsView>(
            api.peek("/api/avatars")?.let {
                runCatching { api.json.decodeFromJsonElement(AvatarsView.serializer(), it) }.getOrNull()
            }
        )
    }
    // Reruns whenever presets.attempt changes. Errors are recorded only while nothing has loaded
    // yet, so a failed refresh leaves an earlier list on screen with no error.
    LaunchedEffect(presets, presets.attempt) {
        presets.error = null
        try {
            presets.value = api.decode(AvatarsView.serializer(), api.get("/api/avatars"))
        } catch (e: ApiError) {
            if (presets.value == null) presets.error = e.message
        } catch (e: CancellationException) {
            // Rethrown so that leaving composition still cancels the effect; otherwise the generic
            // Exception branch below would swallow it.
            throw e
        } catch (e: Exception) {
            if (presets.value == null) presets.error = unexpected(e)
        }
    }

    val avatar = me?.user?.avatar
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(Palette.buttonGradient),
        contentAlignment = Alignment.Center,
    ) {
        when {
            // The v query value gives each photo version a distinct URL, so a newly uploaded photo
            // is requested instead of reusing an image loaded under the old URL.
            avatar?.kind == "photo" -> AsyncImage(
                model = api.url("/api/me/avatar.jpg?v=${avatar.v}"),
                contentDescription = null,
                modifier = Modifier.size(size),
                contentScale = ContentScale.Crop,
            )
            // Until the preset list has loaded, a preset avatar falls through to the letter
            // branch.
            avatar?.kind == "preset" && presets.value != null -> {
                val svg = presets.value?.avatars?.firstOrNull { it.id == avatar.id }?.svg
                // An id missing from the list draws nothing, which leaves only the gradient
                // circle.
                if (svg != null) {
                    AsyncImage(
                        model = svg.toByteArray(),
                        contentDescription = null,
                        modifier = Modifier.size(size),
                    )
                }
            }
            else -> {
                // fallback: first letter.
                val letter = me?.user?.name?.firstOrNull()?.uppercase() ?: "·"
                // The font size tracks the avatar, so a 40dp avatar gets a 16sp letter. A null
                // user or an empty name shows a middle dot.
                Text(
                    letter,
                    style = Type.button.copy(fontSize = (size.value * 0.4f).sp, color = Color(0xFF0A0E1A)),
                )
            }
        }
    }
}

/** Centre-crops to a square, scales to 256px and encodes as a JPEG data URL. */
private fun shrink(src: Bitmap): String {
    // For a 400x300 source, side is 300 and the crop starts at x 50, y 0, giving the middle
    // 300x300 square before scaling.
    val side = minOf(src.width, src.height)
    val cropped = Bitmap.createBitmap(
        src, (src.width - side) / 2, (src.height - side) / 2, side, side,
    )
    val resized = Bitmap.createScaledBitmap(cropped, 256, 256, true)
    val out = ByteArrayOutputStream()
    // NO_WRAP keeps the base64 text on one line, so the data URL has no embedded line breaks.
    resized.compress(Bitmap.CompressFormat.JPEG, 85, out)
    return "data:image/jpeg;base64," +
        Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}

/** Bottom sheet to change the avatar — preset SVGs or upload a photo
 *  (centre-cropped to a square JPEG). */
@Composable
fun AvatarPicker(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val app = context.garvovia
    val scope = rememberCoroutineScope()
    val api = app.api

    // This is the same seeded holder and refetch as in Avatar, so the sheet can list presets at
    // once when peek already holds them.
    val presets = remember("/api/avatars") {
        Remote<AvatarsView>(
            api.peek("/api/avatars")?.let {
                runCatching { api.json.decodeFromJsonElement(AvatarsView.serializer(), it) }.getOrNull()
            }
        )
    }
    LaunchedEffect(presets, presets.attempt) {
        presets.error = null
        try {
            presets.value = api.decode(AvatarsView.serializer(), api.get("/api/avatars"))
        } catch (e: ApiError) {
            if (presets.value == null) presets.error = e.message
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (presets.value == null) presets.error = unexpected(e)
        }
    }

    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Sets busy before launching, so the grid and button reflect the save right away. Only
    // ApiError is turned into a message. The finally block clears busy on every path.
    val save: (JsonObject) -> Unit = { body ->
        busy = true
        scope.launch {
            try {
                app.api.post("/api/me/avatar", body)
                // Runs only after the post succeeds. If either call throws, onDismiss is skipped
                // and the sheet stays open.
                app.session.refresh()
                onDismiss()
            } catch (e: ApiError) { error = e.message } finally { busy = false }
        }
        Unit
    }

    // GetContent returns null when the user backs out, and then nothing happens.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch {
                // Decode off the main thread; null when the image can't be read.
                val dataUrl = withContext(Dispatchers.IO) {
                    runCatching {
                        // The !! turns a null stream or a failed decode into an exception.
                        // runCatching maps that, and any failure inside shrink, to null.
                        val src = if (Build.VERSION.SDK_INT >= 28) {
                            // ImageDecoder is available from API 28. The software allocator forces
                            // a bitmap whose pixels live in ordinary memory for shrink to work on.
                            ImageDecoder.decodeBitmap(
                                ImageDecoder.createSource(context.contentResolver, uri),
                            ) { decoder, _, _ -> decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE }
                        } else {
                            @Suppress("DEPRECATION")
                            context.contentResolver.openInputStream(uri)
                                ?.use { android.graphics.BitmapFactory.decodeStream(it) }
                        }!!
                        shrink(src)
                    }.getOrNull()
                }
                // An unreadable image shows a message and posts nothing.
                if (dataUrl == null) {
                    error = "Это фото не открылось. Выбери другое."
                    return@launch
                }
                save(buildJsonObject { put("photo", dataUrl) })
            }
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Palette.sheet,
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Твой аватар", style = Type.h2)
            // When no list has loaded yet, or the list is empty, no rows are drawn and only the
            // upload button shows.
            val list = presets.value?.avatars.orEmpty()
            // Presets in rows of four; short rows are padded with spacers.
            for (row in list.chunked(4)) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (preset in row) {
                        // Taps are ignored while a save is running, so the grid cannot start a
                        // second post on top of the first.
                        AsyncImage(
                            model = preset.svg.toByteArray(),
                            contentDescription = preset.title,
                            modifier = Modifier.weight(1f).aspectRatio(1f).clip(CircleShape)
                                .clickable(enabled = !busy) {
                                    save(buildJsonObject { put("preset", preset.id) })
                                },
                        )
                    }
                    // With 10 presets the rows hold 4, 4 and 2. The last row gets two weighted
                    // spacers, so its tiles keep a quarter of the width like the full rows.
                    repeat(4 - row.size) { androidx.compose.foundation.layout.Spacer(Modifier.weight(1f)) }
                }
            }
            // Asks the system picker for any image type. The chosen image arrives in the picker
            // callback above.
            CtaButton(
                "Загрузить своё фото",
                { picker.launch("image/*") },
                busy = busy,
            )
            // Shows the latest save or decode message. Nothing in this sheet ever resets it to
            // null.
            ErrorText(error)
        }
    }
}
