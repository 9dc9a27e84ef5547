/*
 * Loads the weekly digests from the API once and shows them as a list of panels under a hero
 * image. A failed load, a pending load and an empty list each get their own message. Each panel
 * shows a headline and a localized date range. Only the panel whose index matches the remembered
 * `open` value expands into the digest's paragraphs.
 */
package com.garvovia.app.ui.diary

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import coil.compose.AsyncImage

import com.garvovia.app.garvovia
import com.garvovia.app.data.Lang
import com.garvovia.app.ui.components.GhostPill
import com.garvovia.app.ui.components.Panel
import com.garvovia.app.ui.components.ScreenColumn
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Parses an ISO-8601 date and formats it as the day plus the full month name, in English or
 * Russian depending on `Lang.en`; if parsing fails, the raw string is returned unchanged.
 */
private fun dayMonth(date: String) = try {
    LocalDate.parse(date).format(
        DateTimeFormatter.ofPattern("d MMMM", Locale.forLanguageTag(if (Lang.en) "en" else "ru")),
    )
} catch (_: Throwable) {
    date
}

// Splits the digest text on blank lines, skipping the first block.
private fun paragraphs(text: String) = text.split(Regex("\n{2,}")).drop(1)

@Composable
fun DigestScreen(nav: NavController) {
    val api = LocalContext.current.garvovia.api
    // A null view means either still loading or failed; `failed` tells these two cases apart.
    var view by remember { mutableStateOf<DigestsView?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Index of the expanded digest. It starts at 0, so the newest-listed digest is open by
    // default. Tapping a panel only ever sets this index, so a tap never collapses the open panel.
    var open by remember { mutableStateOf(0) }

    // Keyed on Unit, so the fetch runs once per entry into composition. runCatching turns any
    // network or decode exception into null.
    LaunchedEffect(Unit) {
        view = runCatching { api.decode(DigestsView.serializer(), api.get("/api/digests")) }.getOrNull()
        failed = view == null
    }

    ScreenColumn(
        title = "Итоги недели",
        onBack = { nav.popBackStack() },
    ) {
        AsyncImage(
            model = api.url("/static/hero-digest.webp"),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp)
                .clip(RoundedCornerShape(24.dp)),
        )
        Text(
            "Что было в дневнике за неделю и что ждёт впереди — каждое воскресенье вечером.",
            style = Type.body.copy(color = Palette.mist),
        )

        // Copies the delegated state into a local so the null checks below smart-cast `data`.
        val data = view
        // Branch order matters: the failure check must come before the plain null check, or a
        // failed load would show "loading" forever.
        when {
            data == null && failed -> Text("Не получилось. Попробуй ещё раз.", style = Type.body)
            data == null -> Text("Загружаю…", style = Type.body.copy(color = Palette.mist))
            data.items.isEmpty() -> Text(
                "Итоги недели приходят по воскресеньям вечером. " +
                    "Первые появятся здесь в ближайшее воскресенье.",
                style = Type.body,
            )
            else -> data.items.forEachIndexed { i, digest ->
                Panel(modifier = Modifier.clickable { open = i }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("📜", fontSize = 30.sp, modifier = Modifier.padding(end = 12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(digest.headline, style = Type.h)
                            Text(
                                dayMonth(digest.weekStart) + " – " + dayMonth(digest.weekEnd),
                                style = Type.fineMut,
                            )
                        }
                    }
                    // For text "a\n\nb\n\n\nc", only "b" and "c" are shown, each preceded by a 10
                    // dp gap.
                    if (i == open) paragraphs(digest.text).forEach {
                        Spacer(Modifier.height(10.dp))
                        Text(it, style = Type.body)
                    }
                }
            }
        }

        // Always shown below the list, whatever the load state, and opens the "diary" route.
        GhostPill(
            "Дневник",
            { nav.navigate("diary") },
        )
    }
}
