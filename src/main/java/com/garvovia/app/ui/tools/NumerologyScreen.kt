/*
 * Lets the user calculate a numerology report from birth dates and then view it. NumerologyScreen
 * shows either the input form or the report, depending on a nullable report id that starts from
 * the "c" query parameter. The form posts one person's date, name and gender, or two names and
 * dates, and passes the returned report id up, which switches to the report view. The report view
 * loads the report by its code, keyed on a retry counter that a successful payment increments to
 * force a reload. PersonReport and PairReport draw life path numbers and 3×3 Pythagorean squares
 * from the report data.
 */
package com.garvovia.app.ui.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.garvovia.app.garvovia
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.Me
import com.garvovia.app.data.NumSquare
import com.garvovia.app.data.NumerologyReport
import com.garvovia.app.ui.components.DobField
import com.garvovia.app.ui.components.ErrorText
import com.garvovia.app.ui.components.Field
import com.garvovia.app.ui.components.ItemsList
import com.garvovia.app.ui.components.PaySheet
import com.garvovia.app.ui.components.Panel
import com.garvovia.app.ui.components.Purchase
import com.garvovia.app.ui.components.ScreenColumn
import com.garvovia.app.ui.components.rememberRemote
import com.garvovia.app.ui.main.openHref
import com.garvovia.app.ui.practices.Toggle
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import kotlinx.coroutines.launch

/**
 * «Нумерология»: квадрат Пифагора и число судьбы по дате рождения, для одного человека или для двоих.
 * Параметр c в запросе сразу открывает готовый отчёт.
 */

// ДДММГГГГ → ДД.ММ.ГГГГ, иначе строка без изменений.
internal fun dotted(d: String): String =
    if (d.length == 8) "${d.substring(0, 2)}.${d.substring(2, 4)}.${d.substring(4)}" else d

@Composable
fun NumerologyScreen(me: Me, query: String, nav: NavController) {
    val qp = queryUri(query)
    val startCode = qp.getQueryParameter("c")
    // The id is remembered without a key on query, so a later change of query does not reset it;
    // only the form callback and the back action change it.
    var reportId by remember { mutableStateOf(startCode) }

    val id = reportId
    if (id == null) {
        NumerologyHome(me, nav) { reportId = it }
    } else {
        // When the screen was opened with "c", there is no form in this session to return to, so
        // back leaves the screen. Otherwise clearing the id brings the form back, but recreated:
        // its remembered fields were dropped when it left composition, so they restart from the
        // user's birth data.
        val back: () -> Unit = remember(qp, nav) {
            {
                if (qp.getQueryParameter("c") != null) nav.popBackStack()
                else reportId = null
            }
        }
        NumerologyReportScreen(me, id, onBack = back)
    }
}

@Composable
private fun NumerologyHome(me: Me, nav: NavController, onReport: (String) -> Unit) {
    val ctx = LocalContext.current
    val api = ctx.garvovia.api
    val scope = rememberCoroutineScope()

    // Birth data only seeds defaults. Dates are reduced to digits, so "01.02.1990" becomes
    // "01021990", which matches the 8-digit checks on the buttons. Missing data gives empty
    // strings.
    val birth = me.user?.birth
    // Solo and pair inputs live in separate states, so switching modes keeps what was typed in
    // each.
    var pair by remember { mutableStateOf(false) }

    // Один человек.
    var soloDob by remember { mutableStateOf(birth?.birthDate?.filter { ch -> ch.isDigit() } ?: "") }
    var soloName by remember { mutableStateOf(birth?.name ?: "") }
    var soloGender by remember { mutableStateOf(birth?.gender ?: "") }
    // Двое.
    var aDob by remember { mutableStateOf(birth?.birthDate?.filter { ch -> ch.isDigit() } ?: "") }
    var aName by remember { mutableStateOf(birth?.name ?: "") }
    // The second person's fields always start empty because the user's own data fills only person
    // 1.
    var bDob by remember { mutableStateOf("") }
    var bName by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Sets busy and clears the error before launching. A returned report's id goes to onReport,
    // which replaces this form with the report. An ApiError's message is shown, and finally clears
    // busy on every outcome. The scope belongs to this composable, so the job is cancelled if the
    // form leaves composition.
    fun run(block: suspend () -> NumerologyReport) {
        busy = true
        error = null
        scope.launch {
            try {
                onReport(block().id)
            } catch (e: ApiError) {
                error = e.message
            } finally {
                busy = false
            }
        }
    }
    // Remembered so ItemsList receives the same lambda across recompositions unless nav or the
    // context change.
    val open = remember(nav, ctx) { { href: String -> nav.openHref(ctx, href) } }

    ScreenColumn(title = "Нумерология", onBack = { nav.popBackStack() }) {
        Text(
            "Квадрат Пифагора по методу А. Ф. Александрова, число судьбы, числа имени и личный год — по дате рождения.",
            style = Type.body,
        )

        // Переключатель «для себя / сравнить двоих». Данные рождения пользователя подставляются по умолчанию.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each toggle clears the error, so a message from one mode is not left showing in the
            // other.
            Toggle("Для себя", !pair, { pair = false; error = null })
            Toggle("Сравнить двоих", pair, { pair = true; error = null })
        }

        Panel {
            if (!pair) {
                DobField("Дата рождения", soloDob, { soloDob = it })
                Field("Имя (на что посчитать формулу — желательно как в визитке)", soloName, { soloName = it })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Only the exact string "Мужской" counts as male. An empty or other value
                    // shows "Женский" selected while soloGender stays unchanged until a toggle is
                    // tapped.
                    val male = soloGender == "Мужской"
                    Text("Пол имени:", style = Type.small)
                    Toggle("Мужской", male, { soloGender = "Мужской" })
                    Toggle("Женский", !male, { soloGender = "Женский" })
                }
                ErrorText(error)
                Button(
                    onClick = {
                        run {
                            postNumerology(api, soloDob, soloName, soloGender)
                        }
                    },
                    enabled = !busy && soloDob.count { it.isDigit() } == 8,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (busy && !pair) "Считаю…" else "Посчитать") }
            } else {
                Text("Человек 1", style = Type.h3)
                Field("Имя", aName, { aName = it })
                DobField("Дата рождения", aDob, { aDob = it })
                Text("Человек 2", style = Type.h3)
                Field("Имя", bName, { bName = it })
                // Editing the second date also clears any error from a previous comparison
                // attempt.
                DobField("Дата рождения", bDob, { v -> bDob = v; error = null })
                Button(
                    onClick = {
                        run {
                            postNumerologyPair(api, aDob, bDob, aName, bName)
                        }
                    },
                    enabled = !busy && aDob.count { it.isDigit() } == 8 && bDob.count { it.isDigit() } == 8,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (busy) "…" else "Сравнить") }
                ErrorText(error)
            }
        }

        ItemsList(tool = "numerology", onOpen = open)
    }
}

/** Экран готового отчёта по коду. После оплаты отчёт запрашивается заново. */
@Composable
private fun NumerologyReportScreen(me: Me, code: String, onBack: () -> Unit) {
    val api = LocalContext.current.garvovia.api
    var retry by remember { mutableIntStateOf(0) }
    // Keyed on api and code, so rememberRemote gets the same loader object until the code changes.
    val fetch = remember(api, code) {
        suspend { api.decode(NumerologyReport.serializer(), api.get("/api/numerology/$code")) }
    }
    // Code and retry are both keys: incrementing retry re-runs fetch for the same code.
    val remote = rememberRemote(code, retry, load = fetch)
    // The flag is kept as a MutableState object so the same instance is passed to
    // NumerologyReportColumn and also read and written here through the buying delegate.
    val paying = remember { mutableStateOf(false) }
    var buying by paying
    val fileError = remember { mutableStateOf<String?>(null) }
    val rep = remote.value

    ScreenColumn(onBack = onBack) {
        NumerologyReportColumn(rep, remote, api, code, onBack, fileError, me, paying)
    }

    // The sheet opens only after the report has loaded, and a null price becomes 0. The order goes
    // to /api/numerology/{id}/order with the body the sheet supplies. On payment the sheet closes
    // and retry++ reloads the report.
    if (buying && rep != null) {
        val purchase = Purchase(
            title = "Полный разбор",
            price = rep.price ?: 0,
            button = "Открыть",
            lead = "${rep.book.total} глав персонального разбора",
            demoMode = rep.demoMode,
        ) { body -> api.post("/api/numerology/${rep.id}/order", body) }
        PaySheet(purchase, onDismiss = { buying = false }, onPaid = { buying = false; retry++ })
    }
}

/** Крупное число в кольце с подписью справа. */
@Composable
private fun Big(num: Int, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        ArcanaRing(num, 60.dp)
        Spacer(Modifier.width(14.dp))
        // Weight gives the label all remaining width after the ring and gap, so long titles wrap
        // instead of pushing the ring.
        Text(label, style = Type.h3, modifier = Modifier.weight(1f))
    }
}

@Composable
private fun Section(title: String, body: @Composable () -> Unit) {
    Panel {
        Text(title, style = Type.h2)
        Spacer(Modifier.height(10.dp))
        body()
    }
}

// ─── Квадрат Пифагора 3×3 ────────────────────────────────

@Composable
private fun Square(sq: NumSquare) {
    // The grid is laid out by columns: 1, 2 and 3 run down the first column and 7, 8 and 9 down
    // the last, because each inner list is one visual row.
    val grid = listOf(listOf(1, 4, 7), listOf(2, 5, 8), listOf(3, 6, 9))
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, Palette.line, RoundedCornerShape(12.dp)),
    ) {
        grid.forEachIndexed { r, row ->
            if (r > 0) HorizontalDivider(color = Palette.line)
            // IntrinsicSize.Min makes the row as tall as its tallest cell, so the 1dp separators
            // with fillMaxHeight span the full row.
            Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
                row.forEachIndexed { c, d ->
                    val cell = sq.cells.firstOrNull { it.digit == d }
                    if (c > 0) Box(Modifier.width(1.dp).fillMaxHeight().background(Palette.line))
                    Column(
                        Modifier
                            .weight(1f)
                            .heightIn(min = 78.dp)
                            .background(if ((cell?.count ?: 0) > 0) Color.Transparent else Color(0x33000000))
                            .padding(6.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Цифра повторяется столько раз, сколько она встречается; пустая ячейка — прочерк.
                        val glyph = if ((cell?.count ?: 0) > 0) {
                            // A count of 3 for digit 1 renders "111".
                            d.toString().repeat(cell!!.count)
                        } else {
                            "—"
                        }
                        Text(glyph, style = Type.h3.copy(color = Palette.accentHi), textAlign = TextAlign.Center)
                        Text(
                            cell?.title ?: "",
                            style = Type.small.copy(fontSize = 11.sp, lineHeight = 13.sp),
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}

// ─── Разделы отчёта ─────────────────

/** Человек: число судьбы + квадрат. */
@Composable
internal fun PersonReport(rep: NumerologyReport) {
    val s = rep.summary
    Section("Число судьбы") {
        Big(s.lifePath.number, s.lifePath.title)
    }
    Section("Квадрат Пифагора") {
        // Negative working numbers use a true minus sign and the items are joined with " · ", so
        // [28, 10, -3] reads "28 · 10 · −3".
        Text(
            "Рабочие числа: " + s.square.working.joinToString(" · ") { if (it < 0) "−${-it}" else "$it" },
            style = Type.small,
        )
        Spacer(Modifier.height(10.dp))
        Square(s.square)
    }
}

/** Двое: число судьбы + квадрат каждого. */
@Composable
internal fun PairReport(rep: NumerologyReport) {
    Section("Числа судьбы") {
        // Names are matched to life paths by index; a missing name yields an empty string, giving
        // a label like ": title".
        rep.lifePaths.forEachIndexed { i, lp ->
            val name = rep.names.getOrNull(i).orEmpty()
            Big(lp.number, "$name: ${lp.title}")
            Spacer(Modifier.height(10.dp))
        }
    }
    Section("Квадраты Пифагора") {
        // Squares are drawn in list order, each headed by the name at the same index.
        rep.squares.forEachIndexed { i, sq ->
            val name = rep.names.getOrNull(i).orEmpty()
            Text(name, style = Type.h3)
            Spacer(Modifier.height(6.dp))
            Square(sq)
            Spacer(Modifier.height(12.dp))
        }
    }
}
