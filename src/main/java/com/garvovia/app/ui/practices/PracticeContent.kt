/*
 * Lays out one practice screen, top to bottom, from a Practice value: header, optional music
 * controls, lead phrase, a player chosen by kind, numbered steps, link, journal, notes and finish
 * buttons. The only local state is shown, a step index reset per p.id. The meditation timer writes
 * it through its callback, and the step list reads it to highlight a row. An unknown kind shows no
 * player.
 */
package com.garvovia.app.ui.practices

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.garvovia.app.data.Practice
import com.garvovia.app.ui.components.GhostPill
import com.garvovia.app.ui.components.OutlineButton
import com.garvovia.app.ui.main.Routes
import com.garvovia.app.ui.main.openHref
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type

/**
 * Экран одной практики: заголовок, ведущая фраза, плеер по kind
 * (медитация — таймер, дыхание, аффирмация), шаги, ссылка, журнал и кнопка «Сделано».
 */
@Composable
internal fun PracticeContent(p: Practice, nav: NavController) {
        // This is read during composition because the click lambda that calls openHref runs
        // outside composition, where LocalContext cannot be read.
        val context = LocalContext.current
        // фоновый звук по p.music, если он задан
        val bg = rememberPracticeMusic(p.music)

        // индекс текущего шага (ведёт таймер медитации), -1 — ни один
        var shown by remember(p.id) { mutableIntStateOf(-1) }

        Text("${p.kindTitle} · ${p.minutes} мин", style = Type.small)
        Text(p.title, style = Type.h1)
        // The pill label and its selected state both follow bg.on.
        if (bg != null) {
            GhostPill(
                if (bg.on) "Музыка включена" else "Музыка выключена",
                onClick = { bg.toggle() },
                selected = bg.on,
            )
            PracticeMusicChooser(bg, p.id)
        }

        // ведущая фраза — курсивом
        Text(
            p.lead,
            style = Type.verdict.copy(
                color = Palette.ink2,
                fontStyle = FontStyle.Italic,
                fontSize = 21.sp,
                lineHeight = 29.sp,
            ),
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )

        // плеер по типу
        when (p.kind) {
            "meditation" -> TimerPlayer(p, shown) { shown = it }
            "breath" -> if (p.pattern != null) BreathPlayer(p)
            "affirmation" -> if (p.lines.isNotEmpty()) AffirmationPlayer(p.lines)
        }

        // шаги; текущий шаг подсвечен
        Text("Как делать", style = Type.h2)
        // Labels start at 1 while shown is zero-based, so shown = 2 highlights the row labelled
        // "3.". The default -1, or any index past the list, leaves every row plain.
        p.steps.forEachIndexed { i, s ->
            val now = i == shown
            // Every row keeps the same clip and padding, and only the fill changes, so rows do not
            // shift when the highlight moves.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (now) Color(0x29C4B5FD) else Color.Transparent)
                    .padding(8.dp),
            ) {
                // The fixed 28dp width keeps step texts aligned for one- and two-digit numbers.
                Text("${i + 1}.", Modifier.width(28.dp), style = Type.body.copy(color = Palette.accent))
                Text(s, style = if (now) Type.bodyInk else Type.body)
            }
        }

        p.link?.let { link ->
            OutlineButton("Открыть раздел", { nav.openHref(context, link) })
        }

        if (p.journal) PracticeJournal(p)

        // Caution and source render only when present, with caution tinted gold.
        p.caution?.let { Text(it, style = Type.small.copy(color = Palette.gold)) }
        p.source?.let { Text(it, style = Type.small) }

        DoneButton(p)
        // This navigates forward to the practices route rather than popping back, so a new
        // destination is pushed.
        OutlineButton("Все практики", { nav.navigate(Routes.tool("practices")) })
    }
