/*
 * Shows the meditation and breathing practice list: it first paints whatever practice list is
 * already cached for "/api/practices", then fetches it again and replaces the value when the
 * request succeeds. The fetch state sits in one remembered Remote holder, with value, error and
 * attempt fields. The effect writes to that holder, and the layout below reads it. The layout has
 * a fixed hero banner followed by one clickable card per matching practice, and each card
 * navigates by the practice id.
 */
package com.garvovia.app.ui.harmony

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.garvovia.app.garvovia
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.PracticeLibrary
import com.garvovia.app.ui.components.FadedPicture
import com.garvovia.app.ui.components.Caps
import com.garvovia.app.ui.components.Remote
import com.garvovia.app.ui.components.ScreenColumn
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.components.swing
import com.garvovia.app.ui.main.Routes
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import com.garvovia.app.ui.components.unexpected
import kotlinx.coroutines.CancellationException

// Список медитаций и дыхательных практик (только kind meditation/breath).
// Нажатие на карточку открывает экран практики.

@Composable
fun HarmonyScreen(nav: NavController) {
    val context = LocalContext.current
    val api = context.garvovia.api

    // Start from the cached response, if any, then refresh from the network
    val data = remember("/api/practices") {
        // The cached entry is a JSON element, and decoding it inside runCatching means a stale or
        // malformed cache entry yields null. The screen then starts empty instead of throwing.
        val cached = api.peek("/api/practices")
        Remote(cached?.let {
            runCatching { api.json.decodeFromJsonElement(PracticeLibrary.serializer(), it) }.getOrNull()
        })
    }
    // Keying on data.attempt restarts this effect, cancelling any request still running, whenever
    // attempt changes. The error is cleared first so a retry does not keep showing the previous
    // message.
    LaunchedEffect(data, data.attempt) {
        data.error = null
        try {
            // A successful response always overwrites the cached value, so the list can change
            // under the user once the network answers.
            data.value = api.decode(PracticeLibrary.serializer(), api.get("/api/practices"))
        } catch (e: ApiError) {
            // An error is surfaced only when nothing is displayed. If a cached list exists, a
            // failed refresh silently keeps it.
            if (data.value == null) data.error = e.message
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic Exception branch, which would otherwise
            // catch it and report leaving the screen or a restart as an unexpected error.
            throw e
        } catch (e: Exception) {
            if (data.value == null) data.error = unexpected(e)
        }
    }

    val phase by swing(7000)

    // Back simply pops the navigation stack, so this screen keeps no state that needs saving on
    // exit.
    ScreenColumn(title = "Медитации", onBack = { nav.popBackStack() }) {
        // Hero banner with a darkening gradient under the caption
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(170.dp)
                .clip(RoundedCornerShape(26.dp))
        ) {
            AsyncImage(
                model = api.url("/static/calm-med.webp?v=1"),
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop
            )
            // The gradient overlay is drawn after the image so it sits on top of it. Its startY is
            // in pixels rather than dp, so the fully transparent top band covers a different share
            // of the 170 dp banner on different screen densities.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(Color.Transparent, Color(0xE6050914)),
                            startY = 100f
                        )
                    )
            )
            // The caption is declared last so it renders above both the image and the gradient,
            // anchored to the bottom-left corner.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(18.dp)
            ) {
                Caps("Спокойствие, сон, внимание и тело")
                Text(
                    text = "Медитации и дыхание",
                    style = Type.h1.copy(color = Color.White, fontSize = 26.sp),
                )
            }
        }

        // Vertical stack of meditation/breath cards; tap → practice screen
        data.value?.practices
            ?.filter { it.kind == "meditation" || it.kind == "breath" }
            ?.forEach { pr ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp))
                        .background(Palette.card)
                        .border(1.dp, Palette.cardLine, RoundedCornerShape(20.dp))
                        .clickable { nav.navigate(Routes.practice(pr.id)) }
                ) {
                    // 16:9 thumbnail with a faded bottom
                    FadedPicture(
                        path = "/static/pp-${pr.id}.webp?v=3",
                        ratio = 16f / 9f
                    )
                    // The offset lifts the text 16 dp onto the faded lower edge of the thumbnail.
                    // Because offset does not change the measured size, the visible gap under the
                    // text becomes the 16 dp padding plus the 16 dp shift.
                    Column(
                        modifier = Modifier
                            .padding(start = 16.dp, end = 16.dp, bottom = 16.dp)
                            .offset(y = (-16).dp)
                    ) {
                        // The caption joins the practice's kind title and its length; for example,
                        // a kindTitle of "Дыхание" with minutes 5 reads "Дыхание · 5 мин".
                        Caps("${pr.kindTitle} · ${pr.minutes} мин", color = Color(0xFFF5D58A))
                        Text(text = pr.title, style = Type.h3.copy(fontSize = 21.sp))
                        Text(text = pr.lead, style = Type.body.copy(fontSize = 15.sp))
                    }
                }
            }
    }
}
