/*
 * Computes a user's year energy from a birth date and offers a paid, chaptered year book, with a
 * reference list of arcana explanations below. YearScreen owns the date, result, error and busy
 * states and passes them down. YearPanelContent shows either the form or a reset button, and
 * calculateYear is launched with those states. Once a result exists, YearResultPanel and YearBook
 * appear. YearBook posts the birth date and gender, polls the book while it is pending and reloads
 * it after payment, while ArcanaReference loads on its own from the page endpoint.
 */
package com.garvovia.app.ui.tools

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.garvovia.app.garvovia
import com.garvovia.app.data.Api
import com.garvovia.app.data.Me
import com.garvovia.app.data.PageSection
import com.garvovia.app.data.PageView
import com.garvovia.app.data.ShareInfo
import com.garvovia.app.data.YearBookView
import com.garvovia.app.data.YearResult
import com.garvovia.app.ui.components.BookChapters
import com.garvovia.app.ui.components.CtaButton
import com.garvovia.app.ui.components.ErrorText
import com.garvovia.app.ui.components.GenderChoice
import com.garvovia.app.ui.components.GhostPill
import com.garvovia.app.ui.components.OpenSpoilers
import com.garvovia.app.ui.components.Panel
import com.garvovia.app.ui.components.PaySheet
import com.garvovia.app.ui.components.Purchase
import com.garvovia.app.ui.components.ScreenColumn
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import java.time.OffsetDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Composable
fun YearScreen(me: Me, controller: NavController) {
    val context = LocalContext.current
    val api = context.garvovia.api
    val scope = rememberCoroutineScope()
    // Only the digits of the stored birth date are kept, so "1990-05-17" seeds the field as
    // "19900517". With no user or birth data the field starts empty.
    val seededDate = me.user?.birth?.birthDate?.filter { it.isDigit() }.orEmpty()
    // These states are remembered without keys, so they survive recomposition but start over when
    // the screen leaves composition.
    val date = remember { mutableStateOf(seededDate) }
    val result = remember { mutableStateOf<YearResult?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Keyed on controller so the same lambda is reused. The trailing Unit gives it a () -> Unit
    // type even though popBackStack returns a Boolean.
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }

    ScreenColumn(title = "Твой год по матрице", onBack = onBack) {
        Text(
            "Энергия года показывает главную тему года для тебя: чему он учит, что даётся легче и где быть внимательнее.",
            style = Type.body,
        )
        Panel {
            YearPanelContent(
                scope = scope, api = api, date = date, error = error, busy = busy, result = result,
            )
        }
        // Reading the state once into a local lets the non-null smart cast hold for both the
        // result panel and the book.
        val shown = result.value
        if (shown != null) {
            Panel { YearResultPanel(shown, api, scope, context, controller) }
            // YearBook keys its loaded view on this date, so a different date starts with no book.
            // The form is hidden while a result is shown, so the date cannot change under a
            // visible book.
            YearBook(date.value, me, controller)
        }
        // Arcana explanations from the spoilers of the /matrix/<year> page.
        ArcanaReference()
    }
}

// The first section with spoilers on the yearly matrix page, shown as foldable items.
@Composable
private fun ArcanaReference() {
    val context = LocalContext.current
    val api = context.garvovia.api
    // From November on, the coming year's page is used.
    val year = remember {
        val now = OffsetDateTime.now(ZoneOffset.UTC)
        if (now.monthValue >= 11) now.year + 1 else now.year
    }
    val section = remember { mutableStateOf<PageSection?>(null) }
    LaunchedEffect(year) {
        // Any failure in the request or in decoding becomes null, so the section stays null and
        // the panel is never drawn.
        val page = runCatching {
            api.decode(PageView.serializer(), api.get("/api/page?path=/matrix/$year"))
        }.getOrNull()
        // Takes the first section whose spoiler list is non-empty. Sections without spoilers are
        // skipped.
        section.value = page?.sections?.firstOrNull { s -> s.spoilers.isNotEmpty() }
    }
    // Nothing is drawn until such a section has loaded.
    val spoilerSection = section.value ?: return
    // Expanded state is read from OpenSpoilers.map by string key rather than from local state, and
    // a missing key reads as collapsed.
    val open = OpenSpoilers.map
    val showArcana = open["year-arcana"] == true
    Panel {
        Text(
            "${if (showArcana) "▾" else "▸"} ${spoilerSection.h2.orEmpty()}",
            style = Type.h3,
            modifier = Modifier.fillMaxWidth().clickable { open["year-arcana"] = !showArcana },
        )
        if (showArcana) {
            Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                spoilerSection.spoilers.forEach { item ->
                    val key = "year-arcana-${item.q}"
                    val on = open[key] == true
                    val shape = RoundedCornerShape(16.dp)
                    Column(
                        Modifier.fillMaxWidth()
                            .clip(shape)
                            .background(Color(0x14BDF5EA))
                            .border(1.dp, Color(0x40BDF5EA), shape)
                            .clickable { open[key] = !on }
                            .padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text("${if (on) "▾" else "▸"} ${item.q}", style = Type.bodyInk.copy(color = Color(0xFFF5D58A)))
                        if (on) {
                            // Each non-blank line of the answer becomes its own Text, so empty
                            // lines between paragraphs add no gaps.
                            item.a.split('\n').filter { it.isNotBlank() }.forEach { Text(it, style = Type.body) }
                        }
                    }
                }
            }
        }
    }
}

// The paid year book: year energies and chapters, polled while the book is pending.
@Composable
private fun YearBook(birthdate: String, me: Me, controller: NavController) {
    val context = LocalContext.current
    val api = context.garvovia.api
    val scope = rememberCoroutineScope()
    // Keyed on birthdate so a different date discards the previously loaded book.
    val rendered = remember(birthdate) { mutableStateOf<YearBookView?>(null) }
    // view is the value at this composition, and setView writes the shared state that triggers
    // recomposition.
    val (view, setView) = rendered
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val paying = remember { mutableStateOf(false) }
    // Gender from the birth data, else from the profile; asked for when missing.
    val gender = remember {
        // Birth-data gender wins over profile gender. If both are null the empty string makes the
        // button ask for a choice.
        mutableStateOf(me.user?.birth?.gender ?: me.user?.gender ?: "")
    }

    // Poll every 5 seconds while the book is being written.
    LaunchedEffect(view?.id, view?.book?.pending) {
        while (view != null && rendered.value?.book?.pending == true) {
            delay(5000)
            // A failed poll keeps the current view, so polling goes on until a response reports
            // the book as no longer pending.
            setView(
                runCatching {
                    api.decode(YearBookView.serializer(), api.get("/api/matrix/year-book/${view.id}"))
                }.getOrNull() ?: rendered.value,
            )
        }
    }

    // Until a book exists, only the gender choice, the order button and the error are shown, and
    // the rest is skipped.
    if (view == null) {
        GenderChoice(gender.value) { gender.value = it; error.value = null }
        CtaButton(
            "Получить полный разбор года",
            {
                // An empty gender stops the request with a prompt. busy is set before launching so
                // the button shows busy at once, and loadYearBook clears it.
                if (gender.value.isEmpty()) { error.value = "Укажи пол" }
                else { busy.value = true; scope.launch { loadYearBook(api, birthdate, gender, rendered, error, busy) } }
            },
            busy = busy.value,
        )
        ErrorText(error.value)
        return
    }
    Panel {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Твой ${view.year} год", style = Type.h2)
            view.general?.let { Text("Общая энергия ${view.year} года — ${it.number} «${it.title}»", style = Type.body) }
            Text("Твоя личная энергия года — ${view.number} «${view.title}»", style = Type.body.copy(color = Palette.accentHi))
            // The second argument is true while the book is still closed.
            BookChapters(view.book, !view.open)
            // The purchase button appears only for a closed book that has finished being written.
            if (!view.open && !view.book.pending) {
                CtaButton("Открыть весь разбор", { paying.value = true })
            }
            view.share?.let { info ->
                GhostPill("Поделиться", { scope.launch { shareYearBook(context, info) } }, Modifier, true)
            }
        }
    }
    if (paying.value) {
        // price falls back to 0 when the view has none. The order call posts the sheet's body to
        // this book's order endpoint.
        PaySheet(
            purchase = Purchase(
                title = "Разбор на ${view.year} год",
                lead = "${view.book.total} глав о твоём ${view.year} годе",
                price = view.price ?: 0,
                button = "Открыть",
                demoMode = view.demoMode,
                order = { body -> api.post("/api/matrix/year-book/${view.id}/order", body) },
            ),
            onDismiss = { paying.value = false },
            onPaid = { paying.value = false; scope.launch { refreshYearBook(api, view, rendered) } },
        )
    }
}

@Composable
private fun ColumnScope.YearPanelContent(
    scope: CoroutineScope,
    api: Api,
    date: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    result: MutableState<YearResult?>,
) {
    // With a result shown, the form gives way to a reset button. Clearing the result also hides
    // YearResultPanel and YearBook in YearScreen.
    if (result.value != null) {
        CtaButton(
            "Другая дата",
            { result.value = null; error.value = null },
        )
        return
    }
    YearScreenFormContent(scope = scope, api = api, date = date, error = error, busy = busy, result = result)
}

/**
 * Opens the system share chooser with the book's link as plain text. The chooser title matches the
 * button label.
 */
private suspend fun shareYearBook(context: Context, info: ShareInfo) {
    context.startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_TEXT, info.url)
                .setType("text/plain"),
            "Поделиться",
        ),
    )
}
