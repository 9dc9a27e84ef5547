/*
 * «Спроси у звёзд»: вопрос о своей жизни и ответ по натальной карте. AskScreen загружает AskView
 * (история, сколько вопросов осталось сегодня, пакеты для докупки) с /api/ask, отправляет вопрос
 * POST /api/ask и показывает ответ первым. Без данных рождения — путь в профиль; когда вопросы
 * закончились — пакеты через PaySheet и, без Плюса, путь к подписке. AskQuestionScreen — тот же
 * экран с уже вписанным вопросом (маршрут askq/{q}).
 */
package com.garvovia.app.ui.ask

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.AskAnswer
import com.garvovia.app.data.AskEntry
import com.garvovia.app.data.AskPack
import com.garvovia.app.data.AskView
import com.garvovia.app.data.Me
import com.garvovia.app.garvovia
import com.garvovia.app.ui.components.Caption
import com.garvovia.app.ui.components.Caps
import com.garvovia.app.ui.components.CtaButton
import com.garvovia.app.ui.components.ErrorText
import com.garvovia.app.ui.components.Field
import com.garvovia.app.ui.components.GhostPill
import com.garvovia.app.ui.components.MONTHS_GEN
import com.garvovia.app.ui.components.PaySheet
import com.garvovia.app.ui.components.Plate
import com.garvovia.app.ui.components.Purchase
import com.garvovia.app.ui.components.ScreenColumn
import com.garvovia.app.ui.components.Show
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.components.plural
import com.garvovia.app.ui.components.rememberCached
import com.garvovia.app.ui.main.goTab
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import java.time.OffsetDateTime
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Вкладка «Спроси у звёзд»; prefillQuery — вопрос, пришедший по ссылке. */
@Composable
fun AskScreen(me: Me?, nav: NavController, prefillQuery: String = "") {
    val api = LocalContext.current.garvovia.api
    val scope = rememberCoroutineScope()
    val view = rememberCached<AskView>("/api/ask")
    // fresh — ответ последнего вопроса; его история и остаток важнее загруженного вида.
    var fresh by remember { mutableStateOf<AskAnswer?>(null) }
    var question by remember(prefillQuery) { mutableStateOf(prefillQuery.take(300)) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    var pack by remember { mutableStateOf<AskPack?>(null) }

    ScreenColumn("Спроси у звёзд", "Ответ по твоей натальной карте") {
        view.Show { v ->
            if (v.needBirth) {
                Plate {
                    Text("Звёзды отвечают по твоей натальной карте — для неё нужны дата, время и место рождения.", style = Type.body)
                    GhostPill("Добавить данные рождения", { nav.goTab("profile") }, full = true)
                }
                return@Show
            }
            val left = fresh?.left ?: v.left
            val daily = fresh?.daily ?: v.daily
            val plus = fresh?.plus ?: v.plus
            Plate {
                Field("Твой вопрос", question, { question = it.take(300); err = null },
                    placeholder = "Например: стоит ли менять работу этой весной?", singleLine = false)
                if (v.noTime) Caption("Время рождения не указано — ответ без учёта домов гороскопа.")
                CtaButton(if (busy) "Звёзды думают…" else "Спросить", {
                    busy = true; err = null
                    scope.launch {
                        try {
                            val body = buildJsonObject { put("question", question.trim()) }
                            fresh = api.decode(AskAnswer.serializer(), api.post("/api/ask", body))
                            question = ""
                        } catch (e: ApiError) {
                            err = e.message
                        } finally {
                            busy = false
                        }
                    }
                }, enabled = !busy && question.isNotBlank() && left > 0)
                ErrorText(err)
                Text(
                    if (left > 0) "Осталось ${left} ${plural(left, "вопрос", "вопроса", "вопросов")} · в день: $daily" +
                        (if (v.balance > 0) " · куплено: ${v.balance}" else "")
                    else "На сегодня вопросы закончились. Новые — завтра.",
                    style = Type.caption,
                )
                if (left <= 0) {
                    if (!plus) GhostPill("С GarvoVia Плюс — до 10 вопросов в день", { nav.navigate("plus") }, full = true, bold = true)
                    (fresh?.packs ?: v.packs).forEach { p ->
                        GhostPill("${p.n} ${plural(p.n, "вопрос", "вопроса", "вопросов")} — ${p.price} ₽", { pack = p }, full = true)
                    }
                }
                fresh?.entry?.takeIf { it.a.isNotEmpty() }?.let { Answer(it) }
            }
            // Ответ на только что заданный вопрос уже показан выше, поэтому в истории его нет.
            val history = (fresh?.history ?: v.history).let { if (fresh != null) it.drop(1) else it }
            if (history.isNotEmpty()) {
                Caps("Твои вопросы", Palette.gold)
                history.forEach { Past(it) }
            }
            pack?.let { p ->
                PaySheet(
                    Purchase(
                        title = "${p.n} ${plural(p.n, "вопрос", "вопроса", "вопросов")} звёздам",
                        price = p.price,
                        button = "Купить за ${p.price} ₽",
                        lead = "Купленные вопросы не сгорают и тратятся, когда закончатся вопросы дня.",
                        demoMode = v.demoMode,
                        reading = false,
                        module = "ask",
                        product = "ask-${p.n}",
                        order = { body -> api.post("/api/ask/packs/${p.n}/order", body) },
                    ),
                    onDismiss = { pack = null },
                    onPaid = { pack = null; fresh = null; view.reload() },
                )
            }
        }
    }
}

/** Тот же экран с вопросом из ссылки askq/{q}. */
@Composable
fun AskQuestionScreen(me: Me?, nav: NavController, q: String) = AskScreen(me, nav, q)

@Composable
private fun Answer(e: AskEntry) {
    Caps("Ответ звёзд", Palette.gold)
    e.a.split(Regex("\n+")).filter { it.isNotBlank() }.forEach { Text(it, style = Type.bodyInk) }
}

@Composable
private fun Past(e: AskEntry) {
    // Каждый прошлый вопрос раскрывается сам по себе.
    var open by remember { mutableStateOf(false) }
    Plate(onClick = { open = !open }) {
        Text("${dateOf(e.at)} — ${e.q}", style = Type.bodyInk.copy(fontWeight = FontWeight.SemiBold))
        if (open) e.a.split(Regex("\n+")).filter { it.isNotBlank() }.forEach {
            Text(it, style = Type.body, modifier = Modifier.padding(top = 4.dp))
        }
    }
}

/** «5 мая» из ISO-времени; пусто, если не разобрать. */
private fun dateOf(iso: String): String = try {
    val t = OffsetDateTime.parse(iso)
    "${t.dayOfMonth} ${MONTHS_GEN[t.monthValue - 1]}"
} catch (e: Throwable) { "" }
