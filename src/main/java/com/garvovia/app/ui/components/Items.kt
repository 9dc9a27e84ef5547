/*
 * Shows the user's account records, purchase history and a glossary of terms as Compose panels.
 * ItemsList holds a paged list and a total count. loadMoreItems appends each new page, using the
 * current list size as the offset. PurchasesSpoiler loads the purchase list once and shows nothing
 * until it arrives. Both spoiler panels read and toggle their open flag in the shared
 * OpenSpoilers.map under a string key.
 */
package com.garvovia.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.garvovia.app.garvovia
import com.garvovia.app.data.AccountItem
import com.garvovia.app.data.Api
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.HdTerm
import com.garvovia.app.data.ItemsPage
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import java.time.OffsetDateTime
import kotlinx.coroutines.launch

// Расчёты участника: «Мои расчёты» по всем инструментам и «Твои расчёты» по одному
// инструменту. Список догружается постранично.

// Дата ISO → «5 мая 2026»; если разобрать не удалось — пустая строка.
private fun itemDate(iso: String): String =
    runCatching {
        // OffsetDateTime.parse needs an offset, so a value without one fails. runCatching catches
        // that failure and returns "".
        val d = OffsetDateTime.parse(iso).toLocalDate()
        "${d.dayOfMonth} ${MONTHS_GEN[d.monthValue - 1]} ${d.year}"
    }.getOrDefault("")

// tool == null — расчёты по всем инструментам; иначе — только по этому инструменту.
@Composable
fun ItemsList(tool: String? = null, key: Any? = null, onOpen: (String) -> Unit) {
    val api = LocalContext.current.garvovia.api
    val scope = rememberCoroutineScope()
    // Keyed on tool and key, so changing either starts a fresh empty list, and the next fetch
    // begins at offset 0.
    val items = remember(tool, key) { mutableStateListOf<AccountItem>() }
    // -1 means nothing has loaded yet. It stays -1 if the first request fails, which keeps the
    // panel hidden.
    val total = remember(tool, key) { mutableStateOf(-1) }
    // Not keyed, so it survives tool or key changes. It only blocks overlapping loads.
    val busy = remember { mutableStateOf(false) }
    val toolParam = if (tool != null) "&tool=$tool" else ""

    // The first page fetches 5 records. The effect reruns whenever tool or key changes.
    LaunchedEffect(tool, key) { loadMoreItems(api, items, toolParam, busy, total, 5) }

    // Hides the whole panel before the first successful load, and also when the server reports
    // zero records.
    if (total.value <= 0) return
    Panel {
        Text(
            if (tool == null) "Мои расчёты" else "Твои расчёты",
            style = Type.h3
        )
        Spacer(Modifier.height(6.dp))
        items.forEachIndexed { i, item ->
            if (i > 0) HorizontalDivider(color = Palette.line)
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable { onOpen(item.href) }
                    .padding(vertical = 10.dp),
                verticalArrangement = Arrangement.Top
            ) {
                Text(item.title, style = Type.bodyInk)
                // Blank parts are filtered out, so an unparsable date or an empty note leaves no
                // stray " · ". If both are blank, the line is empty.
                val meta = listOf(itemDate(item.createdAt), item.note)
                    .filter { s -> s.isNotBlank() }
                    .joinToString(" · ")
                Text(meta, style = Type.small)
            }
        }
        // Example: total 23 with 15 loaded shows the button. A click fetches up to 10 at offset
        // 15, which brings items to 23, so the button disappears.
        if (items.size < total.value) {
            Spacer(Modifier.height(8.dp))
            // While busy, the label changes and clicks are ignored, so two pages cannot be
            // requested at the same offset.
            GhostPill(
                text = if (busy.value) "Загружаю…" else "Ещё",
                onClick = {
                    if (!busy.value) scope.launch { loadMoreItems(api, items, toolParam, busy, total, 10) }
                }
            )
        }
    }
}

private suspend fun loadMoreItems(
    api: Api,
    items: SnapshotStateList<AccountItem>,
    toolParam: String,
    busy: MutableState<Boolean>,
    total: MutableState<Int>,
    limit: Int
) {
    busy.value = true
    // An ApiError leaves items and total unchanged, so the user can click again. Other exceptions
    // propagate. finally always clears busy.
    try {
        // The offset is the number of records already held, so each page continues where the
        // previous one ended. toolParam already starts with "&".
        val p: ItemsPage = api.decode(
            ItemsPage.serializer(),
            api.get("/api/me/items?offset=${items.size}&limit=$limit$toolParam")
        )
        items.addAll(p.items)
        // Overwritten on every page, so the latest server count decides whether the button stays.
        total.value = p.total
    } catch (_: ApiError) {
    } finally {
        busy.value = false
    }
}

// «История покупок» — сворачиваемая плашка; каждая строка — название, дата и цена.
// Пока список не загружен или запрос не удался, ничего не показывает.
@Composable
fun PurchasesSpoiler(onOpen: (String) -> Unit) {
    val api = LocalContext.current.garvovia.api
    // null means the list is not loaded or the request failed. runCatching turns any failure into
    // null, so in that case the panel never appears.
    val purchases = remember { mutableStateOf<List<PurchaseRecord>?>(null) }
    LaunchedEffect(Unit) {
        purchases.value = runCatching {
            api.decode(PurchasesAnswer.serializer(), api.get("/api/me/purchases")).purchases
        }.getOrNull()
    }
    val list = purchases.value ?: return
    val open = OpenSpoilers.map["profile-purchases"] == true

    Panel {
        Text(
            (if (open) "▾" else "▸") + " История покупок · " + list.size,
            style = Type.h3,
            modifier = Modifier.fillMaxWidth().clickable {
                // Stores the negation of the flag as read during this composition.
                OpenSpoilers.map["profile-purchases"] = !open
            }
        )
        // A collapsed panel shows only the header, with the purchase count.
        if (!open) return@Panel
        Spacer(Modifier.height(6.dp))
        if (list.isEmpty()) {
            Text("Покупок пока нет.", style = Type.small)
        }
        list.forEachIndexed { i, p ->
            if (i > 0) HorizontalDivider(color = Palette.line)
            // Rows without an href get no click handler.
            Column(
                Modifier
                    .fillMaxWidth()
                    .then(p.href?.let { href -> Modifier.clickable { onOpen(href) } } ?: Modifier)
                    .padding(vertical = 10.dp),
                verticalArrangement = Arrangement.Top
            ) {
                Text(p.title, style = Type.bodyInk)
                // Example: in a locale that groups digits with commas, 12500 becomes "12,500" and
                // then "12 500 ₽". Zero or negative amounts show "бесплатно".
                val price = if (p.amount > 0) "%,d".format(p.amount).replace(',', ' ') + " ₽" else "бесплатно"
                val date = itemDate(p.at)
                // Возврат выделен цветом и отметкой.
                val refunded = p.status == "refunded"
                val meta = if (refunded) "$date, возврат · $price" else "$date · $price"
                Text(meta, style = Type.small.copy(color = if (refunded) Palette.err else Palette.mist))
            }
        }
    }
}

// «Что значат термины» — сворачиваемая плашка, свёрнута по умолчанию; открыта ли она,
// хранится в OpenSpoilers по ключу. Группы разделены золотыми заголовками.
@Composable
fun TermsSpoiler(key: String, terms: List<HdTerm>) {
    val open = OpenSpoilers.map[key] == true
    // The whole panel toggles here, whereas PurchasesSpoiler toggles only from its header.
    Panel(
        Modifier.clickable { OpenSpoilers.map[key] = !open }
    ) {
        Text((if (open) "▾" else "▸") + " Что значат термины", style = Type.h3)
        if (open) {
            // A gold heading appears when a term's group differs from the previous term's. For
            // groups A, A, B, headings come before the first and third terms. getOrNull(-1) is
            // null, so the first grouped term always gets a heading. Terms whose group is null get
            // none.
            terms.forEachIndexed { i, t ->
                t.group?.let { g ->
                    if (g != terms.getOrNull(i - 1)?.group) {
                        Spacer(Modifier.height(16.dp))
                        Text(g, style = Type.h3.copy(color = Palette.gold))
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text(t.term, style = Type.label.copy(color = Palette.ink))
                Text(t.text, style = Type.body)
            }
        }
    }
}
