package com.garvovia.app.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.garvovia.app.garvovia
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.Me
import com.garvovia.app.ui.theme.Type
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Блок AI-толкования по данным расчёта. Скрыт, если AI не задействован
 *  (me.ai = false). Пока толкование пишется, опрашиваем сервер; закрытое
 *  толкование предлагаем купить пакетом через [PaySheet], после оплаты
 *  блок перезагружается. */
@Composable
fun AiBox(me: Me, tool: String, id: String, refresh: Any? = null) {
    if (!me.ai) return
    val api = LocalContext.current.garvovia.api
    val scope = rememberCoroutineScope()
    val base = "/api/ai/$tool/$id"

    /** Текущий вид; id в remember — смена расклада = пустое состояние. */
    val view = remember(id) { mutableStateOf<AiView?>(null) }
    /** Стартовая загрузка не удалась — блок не показываем. */
    val gone = remember(id) { mutableStateOf(false) }
    /** Автозапись уже запускалась для этого расклада. */
    val autoAsk = remember(id) {
        mutableStateOf(
            false,
        )
    }
    val status = remember(id) { mutableStateOf("") }
    val asking = remember(id) { mutableStateOf(false) }
    val buying = remember(id) { mutableStateOf(false) }
    /** Смена — перезагрузка блока (после оплаты). */
    val retry = remember(id) { mutableIntStateOf(0) }

    // Опрашиваем сервер раз в секунду, пока толкование пишется (не дольше 5 минут).
    suspend fun follow(v: AiView) {
        view.value = v
        val started = System.currentTimeMillis()
        var cur = v
        // Polls until the server drops pending or 300 000 ms (5 minutes) pass since the call; only
        // ApiError is swallowed, and any other exception ends the loop.
        while (cur.pending && System.currentTimeMillis() - started < 300_000) {
            delay(1_000)
            try {
                val next = api.decode(
                    AiView.serializer(),
                    api.get(base),
                )
                cur = next
                view.value = next
            } catch (_: ApiError) {
                /* сеть мигнула — тихо ждём дальше */
            }
        }
    }

    suspend fun ask() {
        try {
            val v = api.decode(AiView.serializer(), api.post(base, JsonObject(emptyMap())))
            follow(v)
            // Text still missing here means polling timed out or the server finished without text.
            if (view.value?.text == null) {
                status.value = "Не получилось написать толкование. Попробуй ещё раз."
            }
        } catch (e: ApiError) {
            status.value = e.message
        } finally {
            // Cleared on success and on error alike, so the write button comes back.
            asking.value = false
        }
    }

    /** Стартовая загрузка; прежняя ошибка записи сбрасывается. */
    LaunchedEffect(id, refresh, retry.intValue) {
        status.value = ""
        // A failed first load hides the block for good until id, refresh or retry changes.
        val first = try {
            api.decode(AiView.serializer(), api.get(base))
        } catch (_: ApiError) {
            gone.value = true
            return@LaunchedEffect
        }
        follow(first)
    }

    /** Один раз записать само, если толкование открыто, не ручное и текста ещё нет. */
    LaunchedEffect(view.value?.open, view.value?.text, view.value?.pending) {
        val v = view.value ?: return@LaunchedEffect
        // autoAsk keeps the automatic request to once per id. The effect reruns whenever open,
        // text or pending change, so without the flag every such change could post again.
        if (autoAsk.value || v.manual || !v.open || v.text != null || v.pending) return@LaunchedEffect
        autoAsk.value = true
        // Set before the request so the caption reads "writing" and the button stays hidden while
        // the post is in flight.
        asking.value = true
        // Launched outside the effect: the answer changes the effect's keys, which would cancel
        // the request and its polling.
        scope.launch { ask() }
    }

    if (gone.value) return
    val v = view.value ?: return

    Panel {
        Text("Толкование", style = Type.h2)
        Spacer(Modifier.height(4.dp))
        Text("Связный разбор по данным твоего расчёта.", style = Type.small)
        Spacer(Modifier.height(12.dp))

        v.text?.let { AiText(it) }

        // Order matters: a locked interpretation shows the offer or the unlock hint first. Once
        // idle or with text, an error status wins over the server note.
        val caption = when {
            !v.open && v.text == null && v.offer != null -> v.offer.text
            !v.open && v.text == null -> "Толкование откроется вместе с полной версией."
            (!v.pending && !asking.value) || v.text != null ->
                if (status.value.isEmpty() && v.text == null) v.note.orEmpty() else status.value
            else -> "Пишу толкование…"
        }
        if (caption.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(caption, style = Type.small)
        }

        // Толкование открыто, но текста нет и запись не идёт — кнопка записи.
        if (v.open && v.text == null && !v.pending && !asking.value) {
            Spacer(Modifier.height(8.dp))
            val btn = when {
                // After any error status the label offers a rewrite, even for manual
                // interpretations.
                v.manual && status.value.isEmpty() -> "Открыть толкование"
                else -> "Написать толкование ещё раз"
            }
            CtaButton(btn, {
                asking.value = true
                status.value = ""
                scope.launch { ask() }
            })
        }

        v.offer?.let { o ->
            if (!v.open && v.text == null && !o.signIn) {
                Spacer(Modifier.height(8.dp))
                val tag = buildString {
                    append("${o.size} толкований — ${priceText(me, o.price)}")
                    if (o.demoMode) append(" (демо)")
                }
                CtaButton(tag, { buying.value = true })
            }
        }
    }

    // Оплата пакета; после зачисления блок перезагружается через retry.
    v.offer?.takeIf { buying.value }?.let { offer ->
        PaySheet(
            purchase = Purchase(
                title = offer.title,
                price = offer.price,
                button = "Оплатить",
                lead = "${offer.size} толкований раскладов «Три карты»",
                order = { body -> api.post(offer.order, body) },
                demoMode = offer.demoMode,
            ),
            onDismiss = { buying.value = false },
            onPaid = { buying.value = false; retry.intValue++ },
        )
    }
}

@Composable
fun AiText(text: String) {
    // Removes "**" and "__" anywhere and drops blank lines. For example, "## **Итог**" becomes the
    // heading "Итог", and "- пункт" becomes "— пункт".
    val lines = text
        .split('\n')
        .map { it.replace(Regex("\\*\\*|__"), "").trim() }
        .filter { it.isNotEmpty() }
    for (line in lines) {
        when {
            Regex("^#+\\s*").containsMatchIn(line) -> Text(
                line.replace(Regex("^#+\\s*"), ""),
                style = Type.h3,
            )

            else -> Text(line.replace(Regex("^[-*•]\\s+"), "— "), style = Type.body)
        }
        Spacer(Modifier.height(8.dp))
    }
}
