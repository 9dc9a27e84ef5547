/*
 * Renders the subscription screen. It shows a cached /api/plus response at once, refetches it in a
 * LaunchedEffect, then draws the header, the active-subscription status, selectable plan cards, a
 * benefits list and a call-to-action button. The selected plan and whether the payment sheet is
 * open are kept in remembered state: plan cards and the button write it, and PaySheet reads it.
 * After a successful payment the sheet closes and the remote view is reloaded. Status dates come
 * from until, which uses a genitive month table.
 */
package com.garvovia.app.ui.plus

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import com.garvovia.app.ui.components.ChoiceChip
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.Me
import com.garvovia.app.data.PlusView
import com.garvovia.app.garvovia
import com.garvovia.app.ui.components.CtaButton
import com.garvovia.app.ui.components.Loading
import com.garvovia.app.ui.components.Panel
import com.garvovia.app.ui.components.PayCurrency
import com.garvovia.app.ui.components.PaySheet
import com.garvovia.app.ui.components.Plate
import com.garvovia.app.ui.components.Purchase
import com.garvovia.app.ui.components.Remote
import com.garvovia.app.ui.components.ScreenColumn
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.components.money
import com.garvovia.app.ui.components.moneyPlusYear
import com.garvovia.app.ui.components.unexpected
import com.garvovia.app.ui.components.usdPayable
import com.garvovia.app.ui.theme.Type
import java.time.OffsetDateTime
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Экран подписки GarvoVia Плюс: цены и статус — /api/plus, оплата — PaySheet.

@Composable
fun PlusScreen(me: Me, nav: NavController) {
	val app = LocalContext.current.garvovia
	val api = app.api
	// Сначала показываем закэшированный ответ, затем обновляем его с сервера
	val view = remember("/api/plus") {
		// api.peek gives a cached JSON element or null, and a decoding failure also yields null,
		// so Remote can start empty and the screen shows Loading instead of failing.
		Remote(api.peek("/api/plus")?.let {
			runCatching { api.json.decodeFromJsonElement(PlusView.serializer(), it) }.getOrNull()
		})
	}
	// Keyed on the view object and its attempt value, so the fetch runs on first composition and
	// again whenever attempt changes.
	LaunchedEffect(view, view.attempt) {
		view.run {
			// Clears any earlier error before each fetch.
			error = null
			try {
				value = api.decode(PlusView.serializer(), api.get("/api/plus"))
			} catch (e: ApiError) {
				// An error is shown only when nothing is cached; with a cached value the older
				// data stays on screen and the failure is not shown.
				if (value == null) error = e.message
			} catch (e: CancellationException) {
				// Cancellation is rethrown so that leaving the screen stops the coroutine rather
				// than being turned into an error by the generic catch below.
				throw e
			} catch (e: Exception) {
				if (value == null) error = unexpected(e)
			}
		}
	}

	// Selected plan key, one of year, month or week, starting at year; it lasts across
	// recompositions because it is remembered.
	var plan by remember { mutableStateOf("year") }
	// True while the PaySheet is composed; cleared on dismiss or after payment.
	var paying by remember { mutableStateOf(false) }

	ScreenColumn("GarvoVia Плюс", onBack = { nav.popBackStack() }) {
		// Шапка с градиентом
		Column(
			Modifier.fillMaxWidth().clip(RoundedCornerShape(28.dp))
				.background(Brush.linearGradient(listOf(Color(0x40F2B27A), Color(0xFF111829), Color(0xFF111829))))
				.padding(24.dp),
		) {
			Text(
				"GarvoVia Плюс",
				style = Type.h1.copy(color = Color.White, fontSize = 34.sp),
			)
			Text(
				"Твой гороскоп каждый день, карьера, любовь и города, где тебе повезёт.",
				style = Type.bodyInk.copy(color = Color.White, fontSize = 17.sp),
				modifier = Modifier.padding(top = 8.dp),
			)
		}

		val v = view.value
		// Returning from the ScreenColumn lambda keeps the header visible while everything below
		// waits for data.
		if (v == null) {
			Loading()
			return@ScreenColumn
		}

		// The gifts suffix appears only for a positive count, e.g. gifts = 2 appends " · разборов
		// в подарок: 2" before the final period.
		if (v.active) {
			Text(
				"Подписка действует до ${until(v.until)}" +
					(if (v.gifts > 0) " · разборов в подарок: ${v.gifts}" else "") + ".",
				style = Type.bodyInk.copy(color = Color(0xFFC9F5DC)),
			)
		}

		val prices = v.prices
		Panel {
			Text("Валюта оплаты", style = Type.h3)
			Spacer(Modifier.height(8.dp))
			Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
				// RUB shows as selected whenever usd is false, and tapping it sets the flag false;
				// the USD chip below mirrors this, so exactly one chip appears selected.
				ChoiceChip(text = "₽ RUB", selected = !PayCurrency.usd, onClick = { PayCurrency.usd = false })
				ChoiceChip(text = "$ USD", selected = PayCurrency.usd, onClick = { PayCurrency.usd = true })
			}
		}

		// Для USD остаются только тарифы, которые можно оплатить в долларах;
		// недоступная «Неделя» сменяется на «Месяц».
		val usd = PayCurrency.usd
		// Keyed on usd. When dollars are active and week is selected but its price is not payable
		// in USD, the selection moves to month, because the filter below drops the week card.
		LaunchedEffect(usd) { if (usd && plan == "week" && !usdPayable(prices.week)) plan = "month" }
		val monthSuffix = if (usd) " в месяц" else " ₽ в месяц"
		// Годовая цена в долларах в пересчёте на месяц
		val perMonth = if (usd) "≈ $" + "%.2f".format(Locale.US, 4.991666666666666)
			else "≈ ${prices.year / 12}"
		// For roubles the per-month figure uses integer division of the yearly price, e.g. year =
		// 2990 gives "≈ 249 ₽ в месяц".
		val perMonthCaption = "$perMonth$monthSuffix"
		// Any key other than year or month, including week, resolves to the weekly price.
		fun priceOf(key: String) = when (key) {
			"year" -> prices.year
			"month" -> prices.month
			else -> prices.week
		}
		// In USD mode only plans whose price passes usdPayable remain; in rouble mode all three
		// cards are listed.
		val plans = listOf(
			Triple("year", "Год", "$perMonthCaption · разбор в подарок"),
			Triple("month", "Месяц", "30 дней"),
			Triple("week", "Неделя", "7 дней"),
		).filter { (key, _, _) -> !usd || usdPayable(priceOf(key)) }

		// Карточки тарифов с радиокнопкой
		plans.forEach { (key, title, sub) ->
			val sel = plan == key
			// The yearly card formats its price with moneyPlusYear, the other cards with money.
			val p = priceOf(key)
			Row(
				Modifier.fillMaxWidth()
					.clip(RoundedCornerShape(22.dp))
					.background(
						if (sel) Brush.linearGradient(
							listOf(Color(0x29F5B83D), Color(0xFF121C33)),
						) else Brush.linearGradient(listOf(Color(0xFF121C33), Color(0xFF121C33))),
					)
					.border(
						1.5.dp,
						if (sel) Color(0xFFF5B83D) else Color(0x4DBDF5EA),
						RoundedCornerShape(22.dp),
					)
					.clickable { plan = key }
					.padding(16.dp),
				verticalAlignment = Alignment.CenterVertically,
			) {
				// Radio indicator: an outlined circle that gets a filled inner dot only for the
				// selected plan.
				Box(
					Modifier.size(22.dp).clip(CircleShape)
						.border(2.dp, if (sel) Color(0xFFF5B83D) else Color(0x99BDF5EA), CircleShape),
					contentAlignment = Alignment.Center,
				) {
					if (sel) Box(Modifier.size(11.dp).clip(CircleShape).background(Color(0xFFF5B83D)))
				}
				Spacer(Modifier.width(14.dp))
				Column(Modifier.weight(1f)) {
					Text(title, style = Type.bodyInk.copy(fontSize = 19.sp, fontWeight = FontWeight.Bold))
					Text(sub, style = Type.small.copy(color = Color(0xFFCAE9E3)))
				}
				Text(
					if (key == "year") moneyPlusYear(p) else money(p),
					style = Type.bodyInk.copy(fontSize = 19.sp, fontWeight = FontWeight.Bold),
				)
			}
		}

		Plate {
			Text("Что входит", style = Type.h2)
			val coreBenefits = listOf(
				"Гороскоп на каждый день по твоей натальной карте",
				"Карьерный компас, Вторая половинка и астрокартография",
				"Спроси у звёзд — до 10 вопросов в день",
				"Сонник — толкование сна каждый день",
				"В годовой подписке — один разбор в подарок",
				"Без автосписаний: продлить можно в любой момент",
			)
			// Скидка на разборы — первой строкой
			val benefits = if (v.discount > 0)
				// A positive discount is placed first, e.g. discount = 15 adds "Скидка 15 % на все
				// разборы" above the core list.
				listOf("Скидка ${v.discount} % на все разборы") + coreBenefits
			else coreBenefits
			benefits.forEach { b ->
				Text(
					"✦  $b",
					style = Type.bodyInk.copy(lineHeight = 23.sp),
				)
			}
		}

		// The button uses renewal wording when a subscription is already active, and signup
		// wording otherwise.
		val word = if (v.active) "Продлить" else "Оформить"
		val priceChosen = priceOf(plan)
		CtaButton("$word за ${if (plan == "year") moneyPlusYear(priceChosen) else money(priceChosen)}", { paying = true })

		if (paying) {
			// Captures the plan at the moment the sheet is composed, to price the purchase shown
			// in the sheet.
			val chosen = plan
			// onSubscribe merges the payment fields passed in as code with a plan entry; with
			// Kotlin map plus, this pair replaces any plan key already in code.
			PaySheet(
				Purchase(
					title = "GarvoVia Плюс",
					price = priceOf(chosen),
					button = "Оплатить",
					demoMode = v.demoMode,
					reading = false,
					order = { code -> app.api.post("/api/plus/subscribe", JsonObject(code + ("plan" to JsonPrimitive(plan)))) },
				),
				onDismiss = { paying = false },
				onPaid = {
					paying = false
					view.reload()
				},
			)
		}
	}
}

/**
 * Month names in the genitive case, indexed by monthValue - 1 so that month 1 maps to index 0.
 */
private val MONTHS_GEN = listOf(
	"января", "февраля", "марта", "апреля", "мая", "июня",
	"июля", "августа", "сентября", "октября", "ноября", "декабря",
)

// Дата окончания подписки в виде «5 марта 2025»; если разобрать не удалось — исходная строка
private fun until(iso: String?): String {
	// A null date gives an empty string in the status line.
	if (iso == null) return ""
	return runCatching {
		// OffsetDateTime.parse needs an ISO-8601 string with an offset. Day 5 of month 3 renders
		// as "5 марта" followed by the year. Input without an offset throws, and runCatching then
		// returns the raw string.
		val d = OffsetDateTime.parse(iso)
		"${d.dayOfMonth} ${MONTHS_GEN[d.monthValue - 1]} ${d.year}"
	}.getOrDefault(iso)
}
