/*
 * Draws language flags from primitives and builds one tappable row per language. LangChoice marks
 * the row matching Lang.code as selected. A tap calls Lang.set, then the optional callback, then
 * recreates the hosting Activity if the code changed. FirstLaunchLanguage shows that picker on a
 * titled full-screen backdrop and passes onDone as the callback.
 */
package com.garvovia.app.ui.components

import android.app.Activity
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvovia.app.data.Lang

/** Флаг, нарисованный примитивами. */
@Composable
fun Flag(code: String, modifier: Modifier = Modifier.size(28.dp, 19.dp)) {
    // The clip to rounded corners also trims the wide diagonal strokes where they run past the
    // corners.
    Canvas(modifier = modifier.clip(RoundedCornerShape(3.dp))) {
        when (code) {
            "ru" -> {
                // This makes three equal horizontal bands. At the default 19dp height each band is
                // about 6.33dp tall, placed at offsets 0, h and 2h.
                val h = size.height / 3
                drawRect(Color.White, Offset(0f, 0f), Size(size.width, h))
                drawRect(Color(0xFF0039A6), Offset(0f, h), Size(size.width, h))
                drawRect(Color(0xFFD52B1E), Offset(0f, 2 * h), Size(size.width, h))
            }
            else -> {
                // Any code other than "ru" lands here. The white strokes are drawn before the red
                // ones on the same path, so the red stays on top.
                drawRect(Color(0xFF012169))
                val w = size.width
                val h = size.height
                // All widths scale with height only. At 19dp, bw is 3.8dp, th is about 1.33dp and
                // cross is about 6.27dp.
                val bw = h * 0.2f   // ширина белой каймы
                val th = h * 0.07f  // ширина красной линии
                // диагонали
                drawLine(Color.White, Offset(0f, 0f), Offset(w, h), bw)
                drawLine(Color.White, Offset(w, 0f), Offset(0f, h), bw)
                drawLine(Color(0xFFC8102E), Offset(0f, 0f), Offset(w, h), th)
                drawLine(Color(0xFFC8102E), Offset(w, 0f), Offset(0f, h), th)
                // средний крест
                val cross = h * 0.33f
                drawLine(Color.White, Offset(w / 2, 0f), Offset(w / 2, h), cross)
                drawLine(Color.White, Offset(0f, h / 2), Offset(w, h / 2), cross)
                // The red centre cross reuses bw, so it is narrower than the white cross beneath
                // it. At default size this leaves about 1.2dp of white on each side.
                drawLine(Color(0xFFC8102E), Offset(w / 2, 0f), Offset(w / 2, h), bw)
                drawLine(Color(0xFFC8102E), Offset(0f, h / 2), Offset(w, h / 2), bw)
            }
        }
    }
}

@Composable
private fun LangRow(code: String, selected: Boolean, onClick: () -> Unit) {
    // The unselected row repeats one colour because the gradient brush takes a list. Two equal
    // stops give a flat fill.
    val bg = if (selected)
        listOf(Color(0xFF4ED9BD), Color(0xFF39C0A5))
    else
        listOf(Color(0xFF152240), Color(0xFF152240))
    // Clip comes before background so the gradient follows the rounded corners. Clickable comes
    // before padding so the padded area is tappable too.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Brush.linearGradient(bg))
            .border(1.dp, Color(0x55BDF5EA), RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Flag(code)
        Text(code.uppercase(), color = Color.White, fontWeight = FontWeight.Bold, fontSize = 17.sp)
        // Only "ru" has its own name, and every other code is labelled English.
        Text(if (code == "ru") "Русский" else "English", color = Color(0xFFDAE4FA), fontSize = 17.sp)
    }
}

/**
 * Переключатель языка. При смене пересоздаёт Activity.
 */
@Composable
fun LangChoice(onChanged: (() -> Unit)? = null) {
    val ctx = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        for (c in listOf("ru", "en")) {
            val selected = Lang.code == c
            LangRow(c, selected) {
                // This is captured before Lang.set so it compares against the code in effect at
                // the tap. Tapping the selected row still calls Lang.set and onChanged, but skips
                // recreation.
                val changed = Lang.code != c
                Lang.set(ctx, c)
                onChanged?.invoke()
                // If the context is not an Activity, the cast yields null and nothing is
                // recreated.
                if (changed) (ctx as? Activity)?.recreate()
            }
        }
    }
}

/** Первый запуск: выбор языка, затем onDone. */
@Composable
fun FirstLaunchLanguage(onDone: () -> Unit) {
    Box(
        modifier = Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF0F1C3A), Color(0xFF04070F)))),
        contentAlignment = Alignment.Center
    ) {
        Column(modifier = Modifier.padding(28.dp), verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally) {
            Text("GarvoVia", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(28.dp))
            // Because onDone is the change callback, it fires on any tap, even on the language
            // that is already selected.
            LangChoice(onChanged = onDone)
        }
    }
}
