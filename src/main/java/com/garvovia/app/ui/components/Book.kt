/*
 * Renders an HdBook's chapters as collapsible panels and formats chapter text from a light markup.
 * BookChapters draws one Panel per chapter, each with its own open flag, and adds WritingMark
 * after them while the book is pending. BookText splits text into headings, bullet rows and
 * paragraphs, and every line passes through String.bold, which turns paired ** markers into gold
 * semibold spans.
 */
package com.garvovia.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvovia.app.data.HdBook
import com.garvovia.app.data.HdChapter
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type

/** Главы книги разбора: первая открыта, каждая сворачивается по тапу; пока книга пишется — знак «пишем». */
@Composable
fun BookChapters(book: HdBook, soon: Boolean) {
    // The index only decides that the first chapter starts open. The open flag is remembered keyed
    // by title, so if the chapter at this position gets a different title, its flag resets to that
    // initial value.
    book.chapters.forEachIndexed { i, c ->
        var open by remember(c.title) { mutableStateOf(i == 0) }
        // A tap anywhere on the panel, whether on the header or the detail, toggles open.
        Panel(Modifier.clickable { open = !open }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(c.title, Modifier.weight(1f), style = Type.h3)
                // The arrow turns 90 degrees to point down while the chapter is open.
                Text(
                    "›",
                    style = Type.h2.copy(color = Palette.accentHi),
                    modifier = Modifier.rotate(if (open) 90f else 0f),
                )
            }
            // The detail is composed only while open, and its entry and exit are animated.
            AnimatedVisibility(visible = open) { ChapterDetail(c) }
        }
    }
    // The mark follows the chapters only while the book is pending, and soon only picks its
    // caption.
    if (book.pending) WritingMark(soon)
}

/** Знак «пишем»: три вращающиеся точки на градиентной плашке. */
@Composable
fun WritingMark(soon: Boolean) {
    // The angle runs from 0 to 360 over 1600 ms and then restarts. Linear easing keeps the speed
    // constant, so the jump from 360 back to 0 looks seamless.
    val spin = rememberInfiniteTransition("writing").animateFloat(
        0f, 360f,
        infiniteRepeatable(tween(1600, easing = LinearEasing)),
        label = "turn",
    ).value
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(Brush.linearGradient(listOf(
                Color(0xFFF5B83D), Color(0xFFF59E0B), Color(0xFF39C0A5),
            )))
            .padding(18.dp),
    ) {
        // The three dots sit at the top and the two bottom corners of a 36 dp box and turn
        // together about its center.
        Box(Modifier.size(36.dp).rotate(spin)) {
            Box(Modifier.size(9.dp).align(Alignment.TopCenter).clip(CircleShape).background(Color.White))
            Box(Modifier.size(9.dp).align(Alignment.BottomStart).clip(CircleShape).background(Color(0xFF122550)))
            Box(Modifier.size(9.dp).align(Alignment.BottomEnd).clip(CircleShape).background(Color(0xFF1D4195)))
        }
        Spacer(Modifier.width(14.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                "Пишем твой разбор",
                style = Type.bodyInk.copy(
                    color = Color(0xFF122550),
                    fontSize = 18.sp, fontWeight = FontWeight.Bold),
            )
            Text(
                if (soon) "Первая глава появится здесь через минуту"
                else "Главы появятся здесь сами",
                style = Type.small.copy(color = Color(0xFF122550)),
            )
        }
    }
}

/** Открытая глава: её текст. */
@Composable
fun ChapterDetail(c: HdChapter) = BookText(c.text)

/** Текст главы: абзацы, подзаголовки «#», списки «—» и «-» точками,
 *  **выделения** полужирным золотым. */
@Composable
fun BookText(text: String) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        // Lines are trimmed and blank ones dropped, so indentation and empty lines never reach the
        // layout, and the gap between blocks is always the 10 dp spacing.
        text.lines().map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            when {
                // trimStart drops any leading mix of # and spaces, so "## Goals" becomes "Goals".
                line.startsWith("#") ->
                    Text(line.trimStart('#', ' ').bold(), style = Type.accent.copy(color = Palette.gold))
                // A marker needs the space after it: "- item" loses its first two characters,
                // while "-item" stays a plain paragraph.
                line.startsWith("— ") || line.startsWith("- ") ->
                    Row(verticalAlignment = Alignment.Top) {
                        Text("•  ", style = Type.body)
                        Text(line.drop(2).bold(), style = Type.body)
                    }
                else -> Text(line.bold(), style = Type.body)
            }
        }
    }
}

/**
 * Splitting on ** puts the text between markers at odd indices: "a **b** c" gives ["a ", "b", "
 * c"], and only "b" is styled. With an unpaired marker, everything after it is styled to the end
 * of the line.
 */
private fun String.bold() = buildAnnotatedString {
    split("**").forEachIndexed { i, part ->
        if (i % 2 == 1) withStyle(SpanStyle(fontWeight = FontWeight.SemiBold, color = Palette.gold)) {
            append(part)
        } else append(part)
    }
}
