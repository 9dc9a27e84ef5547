/*
 * Tarot screens, built in Jetpack Compose. TarotScreen keeps one piece of state, the open reading
 * id, which starts from the "r" query parameter. While that id is null it shows TarotHome, which
 * combines the daily-card panel, a spread form and a list of items. The form posts to
 * /api/tarot/readings and hands the returned id back to TarotScreen. TarotReadingScreen loads that
 * reading, shows a payment sheet when asked, and refetches the reading after payment by bumping a
 * counter used as a load key. SpreadLayout and TarotCardImage draw the cards for these screens.
 */
package com.garvovia.app.ui.tools

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.garvovia.app.R
import com.garvovia.app.garvovia
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.Me
import com.garvovia.app.data.TarotCard
import com.garvovia.app.data.TarotConfig
import com.garvovia.app.data.TarotDay
import com.garvovia.app.data.TarotReading
import com.garvovia.app.ui.components.AppTextField
import com.garvovia.app.ui.components.Dropdown
import com.garvovia.app.ui.components.ErrorText
import com.garvovia.app.ui.components.ItemsList
import com.garvovia.app.ui.components.MONTHS_GEN
import com.garvovia.app.ui.components.PaySheet
import com.garvovia.app.ui.components.Panel
import com.garvovia.app.ui.components.PrimaryButton
import com.garvovia.app.ui.components.Purchase
import com.garvovia.app.ui.components.ScreenColumn
import com.garvovia.app.ui.components.Show
import com.garvovia.app.ui.components.SpreadPicker
import com.garvovia.app.ui.components.rememberRemote
import com.garvovia.app.ui.main.openHref
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import java.time.LocalDate
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Width to height of a card.
internal const val CARD_RATIO = 0.67114097f

@Composable
fun TarotScreen(me: Me, query: String, nav: NavController) {
  val q = queryUri(query)
  // remember reads the query parameter only on first composition, so later changes to query do not
  // reset the open reading.
  var open by remember { mutableStateOf(q.getQueryParameter("r")) }
  val reading = open
  if (reading == null) {
    TarotHome(me, nav) { open = it }
  } else {
    TarotReadingScreen(me, reading, nav, { open = it }, {
      // If the screen was entered with an "r" parameter, back leaves the screen. If the reading
      // was opened from the form, back clears the id and returns to TarotHome.
      if (q.getQueryParameter("r") != null) nav.popBackStack() else open = null
    })
  }
}

/** A tarot card: its face or, when [card] is null, the card back. */
@Composable
fun TarotCardImage(card: TarotCard?, width: Dp, modifier: Modifier = Modifier) {
  val api = LocalContext.current.garvovia.api
  // Corner radius scales with the card, so a 96dp card gets 8dp corners; height always follows
  // width / CARD_RATIO.
  val shape = RoundedCornerShape(width / 12)
  if (card == null) {
    Image(
      painterResource(R.drawable.tarot_back), null,
      modifier.size(width, width / CARD_RATIO).clip(shape),
      contentScale = ContentScale.Crop
    )
  } else {
    // A reversed card keeps its layout box and is drawn turned 180 degrees. Its content
    // description gains the reversed suffix.
    AsyncImage(
      api.url(card.image), if (card.reversed) "${card.title}, перевёрнутая" else card.title,
      modifier.size(width, width / CARD_RATIO).clip(shape)
        .rotate(if (card.reversed) 180f else 0f),
      contentScale = ContentScale.Crop
    )
  }
}

private val SUITS = mapOf(
  "wands" to "Жезлы", "cups" to "Кубки", "swords" to "Мечи", "pentacles" to "Пентакли"
)
private val COURT = mapOf(11 to "Паж", 12 to "Рыцарь", 13 to "Королева", 14 to "Король")
private val SUIT_GEN = mapOf(
  "wands" to "Жезлов", "cups" to "Кубков", "swords" to "Мечей", "pentacles" to "Пентаклей"
)
/**
 * Options for the asker dropdown as (key sent to the server, label). Each label names the court
 * rank that PERSON_RANK assigns to that key.
 */
private val PERSONS = listOf(
  "man-young" to "Мужчина моложе 40 лет — Король",
  "man-40" to "Мужчина 40 лет и старше — Рыцарь",
  "woman-young" to "Женщина моложе 40 лет — Паж",
  "woman-40" to "Женщина 40 лет и старше — Королева"
)
/**
 * Court rank numbers sent as "rank" in the asker object: 11 Page, 12 Knight, 13 Queen, 14 King, in
 * line with the PERSONS labels.
 */
private val PERSON_RANK = mapOf("man-40" to 12, "man-young" to 14, "woman-40" to 13, "woman-young" to 11)

internal fun cardName(c: TarotCard) =
  if (c.reversed) "${c.title} (перевёрнутая)" else c.title

/**
 * Parses an ISO date and picks the genitive month name with monthValue - 1, so day 5 of month 3
 * gives "5 " plus MONTHS_GEN[2]. Any parse failure returns the input unchanged.
 */
private fun dayMonth(date: String): String = runCatching {
  val d = LocalDate.parse(date)
  "${d.dayOfMonth} ${MONTHS_GEN[d.monthValue - 1]}"
}.getOrDefault(date)

@Composable
private fun TarotHome(me: Me, nav: NavController, onOpen: (String) -> Unit) {
  val context = LocalContext.current
  val api = context.garvovia.api
  val scope = rememberCoroutineScope()
  // The key is Unit, so the config is fetched once for as long as this composable stays in
  // composition.
  val config = rememberRemote(Unit) { api.decode(TarotConfig.serializer(), api.get("/api/tarot/config")) }
  var spread by remember { mutableStateOf("three") }
  var question by remember { mutableStateOf("") }
  var person by remember { mutableStateOf<String?>(null) }
  var suit by remember { mutableStateOf<String?>(null) }
  var terror by remember { mutableStateOf<String?>(null) }
  var busy by remember { mutableStateOf(false) }

  ScreenColumn("Таро", onBack = { nav.popBackStack() }) {
    Text("78 карт и метод А. Э. Уэйта: толкования прямых и перевёрнутых карт по его книге «Ключ к Таро» (1911).",
      style = Type.body)
    DayCard()
    config.Show { c ->
      Panel {
        Text("Расклад", style = Type.h2)
        SpreadPicker(c.spreads, spread) { spread = it }

        val def = c.spreads[spread]
        if (def != null && def.fixedQuestion == null) {
          Text("Твой вопрос (необязательно)", style = Type.label)
          // Input is cut to 400 characters as it is typed, and cut again when sent.
          AppTextField(question, { question = it.take(400) }, Modifier.fillMaxWidth().padding(vertical = 6.dp),
            placeholder = "О чём спрашиваешь")
        }

        Text("Карта-репутация (необязательно)", style = Type.small)
        Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
          Dropdown(person.orEmpty(), PERSONS, "", { person = it }, Modifier.weight(1f))
        }
        if (person != null) {
          Text("Масть карты", style = Type.small)
          // Uses the server's suit list, or all four suits if that list is empty. Ids missing from
          // SUITS are dropped, so ["cups", "x"] offers only cups.
          val keys = (c.suits.ifEmpty { SUITS.keys.toList() }).mapNotNull { k -> SUITS[k]?.let { k to it } }
          Dropdown(suit.orEmpty(), keys, "Выбери масть", { suit = it }, Modifier.padding(vertical = 6.dp))
        }

        ErrorText(terror)
        // The checks run in order: clear the old error, send demo users to the "demo" reading with
        // no request, and require an asker card for the Celtic Cross. Only then does the post
        // start.
        PrimaryButton("Разложить карты", enabled = !busy, busy = busy, onClick = {
          terror = null
          if (me.demo) { onOpen("demo"); return@PrimaryButton }
          if (spread == "celtic" && person == null) { terror = "Для Кельтского креста нужно выбрать карту-репутацию"; return@PrimaryButton }
          scope.launch {
            busy = true
            try {
              // The body holds spread and question, plus an "asker" object only when a person is
              // picked. That object holds person, suit when chosen, and rank from PERSON_RANK.
              val r = api.decode(TarotReading.serializer(), api.post("/api/tarot/readings", buildJsonObject {
                put("spread", spread); put("question", question.take(400))
                person?.let { p ->
                  put("asker", buildJsonObject {
                    put("person", p)
                    suit?.let { put("suit", it) }
                    PERSON_RANK[p]?.let { put("rank", it) }
                  })
                }
              }))
              // A payment-required answer shows a message and stays on the form. A reply with an
              // empty id does nothing visible.
              if (r.paymentRequired) terror = "Эта услуга пока недоступна."
              else if (r.id.isNotEmpty()) onOpen(r.id)
            } catch (e: Throwable) {
              // 401 and 402 get their own messages. Every other failure, API or not, gets the same
              // retry text.
              terror = if (e is ApiError) when {
                e.status == 401 -> "Нужен вход в аккаунт"
                e.status == 402 -> "Не хватает ✦"
                else -> "Не вышло, попробуй ещё раз"
              } else "Не вышло, попробуй ещё раз"
            } finally { busy = false }
          }
        })
      }
    }
    ItemsList("tarot") { href -> nav.openHref(context, href) }
  }
}

@Composable
private fun DayCard() {
  val api = LocalContext.current.garvovia.api
  val scope = rememberCoroutineScope()
  // The device's local date, as an ISO string, is both the request parameter and the load key, so
  // a new day triggers a new fetch.
  val today = LocalDate.now().toString()
  val data = rememberRemote(today) { api.decode(TarotDay.serializer(), api.get("/api/tarot/day?date=$today")) }
  var error by remember { mutableStateOf<String?>(null) }
  var turning by remember { mutableStateOf(false) }
  Panel {
    Text("Карта дня", style = Type.h2)
    Spacer(Modifier.height(10.dp))
    val value = data.value
    // Stays null until the server reports the card as drawn, so TarotCardImage shows the card back
    // until then.
    val drawn = value?.takeIf { it.drawn }?.position?.card
    Row(verticalAlignment = Alignment.Top) {
      // Tapping works only once data has loaded, before the card is drawn, and while no draw is in
      // flight.
      Box(Modifier.clickable(enabled = value != null && !value.drawn && !turning) {
        // Set before launching so a second tap is blocked before the coroutine starts.
        turning = true
        scope.launch {
          try {
            val r = api.decode(TarotDay.serializer(), api.post("/api/tarot/day", buildJsonObject { put("date", today) }))
            // The POST reply replaces the loaded value, so the drawn card and history update
            // without a new GET.
            data.value = r
            // The server may answer without drawing; the card back then stays tappable for another
            // try.
            error = if (!r.drawn) "Колода ещё не дала ответ. Попробуй сегодня позже" else null
          } catch (e: Throwable) {
            error = if (e is ApiError) when {
              e.status == 401 -> "Нужен вход в аккаунт"
              e.status == 402 -> "Не хватает ✦"
              else -> "Колода сегодня молчит, попробуй завтра"
            } else "Колода сегодня молчит, попробуй завтра"
          } finally { turning = false }
        }
      }) { TarotCardImage(drawn, 110.dp) }
      Spacer(Modifier.width(14.dp))
      Column(Modifier.weight(1f)) {
        if (drawn == null) {
          Text("Коснись карты, чтобы вытянуть карту дня. Она одна на весь день и сохранится в личном кабинете.",
            style = Type.body)
        } else {
          Text(cardName(drawn), style = Type.h3)
          Text(drawn.keys.joinToString(" · "), style = Type.small.copy(color = Palette.accent))
        }
      }
    }
    if (drawn != null) {
      Spacer(Modifier.height(10.dp))
      drawn.meaning?.let { Text(it, style = Type.body) }
      drawn.advice?.let { Text(it, style = Type.verdict, modifier = Modifier.padding(top = 8.dp)) }
    }
    ErrorText(error)
    val history = value?.history.orEmpty()
    if (history.isNotEmpty()) {
      Spacer(Modifier.height(12.dp))
      Text("Мои прошлые карты дня", style = Type.h3)
      history.forEach { day ->
        var open by remember(day.date) { mutableStateOf(false) }
        Column(Modifier.fillMaxWidth().clickable { open = !open }.padding(vertical = 8.dp)) {
          Text("${dayMonth(day.date)} — ${cardName(day.position.card)}",
            style = Type.label.copy(color = Palette.ink))
          if (open) {
            Text(day.position.card.keys.joinToString(" · "), style = Type.small.copy(color = Palette.accent))
            day.position.card.meaning?.let { Text(it, style = Type.small.copy(color = Palette.ink2)) }
          }
        }
      }
    }
  }
}

@Suppress("LongParameterList")
@Composable
private fun TarotReadingScreen(me: Me, id: String, nav: NavController, onOpen: (String) -> Unit, onBack: () -> Unit) {
  val api = LocalContext.current.garvovia.api
  val scope = rememberCoroutineScope()
  // The counter is a load key: incrementing it makes rememberRemote fetch the reading again, as
  // onPaid does below.
  val reload = remember { mutableIntStateOf(0) }
  val reading = rememberRemote(id, reload.intValue) { api.decode(TarotReading.serializer(), api.get("/api/tarot/readings/$id")) }
  // These states are shared with TarotReadingContent, which can open the pay sheet and set busy
  // and error text.
  val pay = remember { mutableStateOf(false) }
  val error = remember { mutableStateOf<String?>(null) }
  val busy = remember { mutableStateOf(false) }
  val r = reading.value

  ScreenColumn(onBack = onBack) {
    // With no value yet, the body shows only the loading or error state.
    TarotReadingContent(r, reading, me, onOpen, scope, api, onBack, reload, pay, busy, error)
  }

  // The sheet needs a loaded reading; a missing price shows as 0. After payment the sheet closes
  // and the reading is refetched so the unlocked reading appears.
  if (pay.value && r != null) {
    PaySheet(Purchase("Толкование расклада", price = r.price ?: 0, button = "Открыть толкование",
      lead = r.spread.title, demoMode = r.demoMode, order = { p -> api.post("/api/tarot/readings/${r.id}/order", p) }),
      onDismiss = { pay.value = false }, onPaid = { pay.value = false; reload.intValue++ })
  }
}

/** The laid-out spread: a row of cards, or for the Celtic Cross the cross with the four-card staff beside it. */
@Composable
internal fun SpreadLayout(r: TarotReading) {
  val cards = r.positions.map { it.card }
  // The cross layout needs at least 10 cards. A Celtic reading with fewer falls back to the plain
  // row.
  if (r.spread.id == "celtic" && cards.size >= 10) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
      val gap = 8.dp
      // Fits three cross columns plus the staff column, with 4.4 card widths and four gaps, capped
      // at 84dp. At 360dp: (360 - 32) / 4.4 ≈ 74.5dp.
      val width = minOf((maxWidth - gap * 4) / 4.4f, 84.dp)
      val height = width / CARD_RATIO
      // stack is the height of the four-card column. staff is the three-row cross, and staffTop
      // centres it in the stack, (height + gap) / 2 from the top.
      val stack = height * 4 + gap * 3
      val staff = height * 3 + gap * 2
      val dx = width + gap
      val dy = height + gap
      val staffTop = (stack - staff) / 2
      @Composable
      fun at(i: Int, x: Dp, y: Dp, rotate: Boolean = false) {
        Box(Modifier.offset(x, y)) {
          Box(Modifier.then(if (rotate) Modifier.rotate(90f) else Modifier)) {
            TarotCardImage(cards[i], width)
          }
          // fixed badge (not rotated) so the numbers always read the same way
          Text("${i + 1}", style = Type.label.copy(color = Palette.accentHi),
            modifier = Modifier.align(Alignment.TopStart).padding(4.dp)
              .background(Palette.void.copy(alpha = .6f), RoundedCornerShape(4.dp))
              .padding(horizontal = 4.dp))
        }
      }
      // Children are drawn in call order, so card 2 (index 1), placed after card 1, lies across
      // it.
      Box(Modifier.fillMaxWidth().height(stack)) {
        // Cross positions by index: 2 above, 4 left, 0 centre, 1 across the centre, 5 right, 3
        // below.
        at(2, dx, staffTop)
        at(4, 0.dp, staffTop + dy)
        at(0, dx, staffTop + dy)
        at(1, dx, staffTop + dy, rotate = true)
        at(5, dx * 2, staffTop + dy)
        at(3, dx, staffTop + dy * 2)
        // cards 7..10 stacked bottom-up to the right of the cross
        (0..3).forEach { n -> at(6 + n, width * 3 + gap * 4, dy * (3 - n)) }
      }
    }
  } else {
    // Every other spread is one evenly spaced row of 96dp cards, each with its position title
    // beneath.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly,
      verticalAlignment = Alignment.Top) {
      r.positions.forEach { p ->
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
          TarotCardImage(p.card, 96.dp)
          Spacer(Modifier.height(6.dp))
          Text(p.title, style = Type.small)
        }
      }
    }
  }
}
