/*
 * Builds the payment bottom sheet and the price text shown on it. The price helpers fold the
 * user's gift certificates, promo code and active «Плюс» subscription into a single discount, and
 * money renders that result in the selected currency. PaySheet checks the offer checkbox and
 * email, then hands off to runPurchase. It then either waits on the system sign-in result or polls the
 * order status until the order is paid, fails or polling runs out. PromoField posts a code or an
 * empty string and refreshes the shared session, so every price on the sheet recomposes with the
 * new discount.
 */
package com.garvovia.app.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.Me
import com.garvovia.app.data.bool
import com.garvovia.app.data.str
import com.garvovia.app.garvovia
import com.garvovia.app.pay.BillingProblem
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import java.util.Locale
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * PaySheet compares error against this exact text, so ticking the checkbox clears only this
 * message and leaves other errors in place.
 */
const val OFFER_ERROR = "Отметь, что принимаешь условия оферты"

/**
 * money and usdPayable both use this cutoff: an amount from 1 to 299 gets a rubles-only label in
 * USD mode and counts as not payable.
 */
const val USD_MIN_RUB = 300  // меньшие суммы в долларах не продаются

/**
 * Only moneyPlusYear uses this fixed dollar price, and only when USD is selected and the ruble
 * price is positive.
 */
const val USD_PLUS_YEAR = 59.90  // годовой «Плюс», $

// ─── Скидки ────────────────────────────────────────────────────────────────────

// Скидка активного «Плюса»: 100, если остались подарки, иначе его процент.
private fun plusCut(me: Me?): Int {
    // A missing or inactive subscription gives no discount.
    val plus = me?.user?.plus?.takeIf { it.active } ?: return 0
    // Any remaining gifts make the purchase free, whatever the subscription's own percentage is.
    return if (plus.gifts > 0) 100 else plus.discount
}

// Промокодная скидка на эту покупку.
private fun promoCut(me: Me?, module: String?, product: String?): Int {
    if (product == "gift") return 0  // на подарок промокод не действует
    // Without a loaded user, no certificate or promo code can apply.
    val user = me?.user ?: return 0
    // Неиспользованный сертификат на этот модуль — покупка в подарок.
    val cert = user.certs.firstOrNull { c ->
        val only = c.only
        // A certificate limited to a module with no product matches every product of that module,
        // while one with a product matches only that product.
        !c.used && only != null && only.module == module && (only.product == null || only.product == product)
    }
    // A matching certificate wins outright, so the promo code is never checked.
    if (cert != null) return 100
    val promo = user.promo ?: return 0
    val only = promo.only
    // A code limited to a module gives 0 when the purchase has no product. For example, a limit to
    // module "m" with no product still gives 0 for a purchase of "m" with a null product.
    val onlyMismatch = only != null &&
      (only.module != module || product == null || only.product != null && only.product != product)
    // A code with no limit applies its discount to any purchase that is not a gift.
    return if (onlyMismatch) 0 else promo.discount
}

// Цена с лучшей из скидок (промокод или «Плюс» для чтения); не ниже 1, при 100 % — бесплатно.
fun promoPrice(me: Me?, price: Int, reading: Boolean = true, module: String? = null, product: String? = null): Int {
    val promo = promoCut(me, module, product)
    // The larger discount wins and the two are not added: with promo 20 and «Плюс» 30 on a reading
    // purchase the result is 30. «Плюс» is ignored when reading is false.
    val discount = maxOf(promo, if (reading) plusCut(me) else 0)
    // A zero or negative price comes back unchanged, so a price of 0 is never reported as
    // discounted.
    if (discount <= 0 || price <= 0) return price
    // For example, price 990 with 15 % off gives 841.5, which rounds to 842. Price 1 with 60 % off
    // gives 0.4, which rounds to 0 and is then raised to 1.
    return if (discount >= 100) 0 else maxOf(1, (price * (100 - discount) / 100.0).roundToInt())
}

// Цена годового «Плюса»: в долларах — фиксированная.
fun moneyPlusYear(rub: Int): String =
  if (PayCurrency.usd && rub > 0) "$" + "%.2f".format(Locale.US, USD_PLUS_YEAR) else money(rub)

// Сумма в рублях как текст в выбранной валюте.
fun money(rub: Int): String {
  // In ruble mode the amount is printed as is, with no rounding.
  if (!PayCurrency.usd) return "$rub ₽"
  if (rub <= 0) return "$0"
  // Amounts between 1 and 299 cannot be shown in dollars and get this label instead of a price.
  if (rub < USD_MIN_RUB) return "только в рублях"
  // Вверх до ближайших ,90 и ещё доллар сверху
  val usd = maxOf(rub, 500) / 80.0
  // This finds the largest value ending in .90 that is not above usd. For example, 800 gives 10.0,
  // floor(9.1)+0.9 gives 9.9, and since 10.0 is above that the value moves up to 10.9.
  val nine = floor(usd - 0.9) + 0.9
  // The 1e-9 tolerance keeps an exact .90 value where it is: 792 gives 9.9, which stays 9.9
  // instead of jumping to 10.9.
  val rounded = if (usd - nine < 1e-9) nine else nine + 1
  // One dollar is always added on top: 800 ends as "$11.90" and 300, raised to 500, gives 6.25,
  // then 6.9, then "$7.90".
  val r = "%.2f".format(Locale.US, rounded.coerceAtLeast(0.9) + 1)
  return "$$r"
}

/**
 * This is true for zero, negative and 300+ amounts and false for 1 to 299, matching the branches
 * in money.
 */
fun usdPayable(rub: Int): Boolean = rub <= 0 || rub >= USD_MIN_RUB

// Текст цены: со скидкой и её источником.
fun priceText(me: Me?, price: Int, reading: Boolean = true, module: String? = null, product: String? = null): String {
    // This price is recomputed with the same arguments as the label, so the button text always
    // matches what promoPrice charges.
    val eff = promoPrice(me, price, reading, module, product)
    // When no discount changes the price, the label is just the plain money text.
    if (eff == price) return money(price)
    val promo = promoCut(me, module, product)
    // «Плюс» is named as the source only when it beats the promo cut. On a tie the promo
    // percentage is shown without the suffix.
    val cut = if (reading && plusCut(me) > promo) plusCut(me) else promo
    // Free labels are checked in order: «Плюс» first, then any unused certificate for the module,
    // and promo code otherwise. A reduced price is shown as, for example, "... (−25 % с «Плюс»)".
    return if (eff == 0) if (reading && plusCut(me) > promo) "в подарок по «Плюс»"
        else if ((me?.user?.certs ?: emptyList()).any { !it.used && it.only?.module == module })
            "в подарок по сертификату"
        else "бесплатно по промокоду"
    else "${money(eff)} (−$cut %${if (reading && plusCut(me) > promo) " с «Плюс»" else ""})"
}

// Activity под контекстом — разворачивает обёртки ContextWrapper.
fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/**
 * The when has no else, so a new BillingProblem case will not compile until it gets its own text
 * here.
 */
internal fun billingWords(p: BillingProblem): String = when (p) {
    BillingProblem.NotReady ->
        "Оплата через AppGallery пока не подключена. Загляни чуть позже."
    BillingProblem.Owned ->
        "Прошлая покупка открыта. Нажми кнопку оплаты ещё раз."
    BillingProblem.Failed ->
        "Оплата не прошла. Деньги не списаны — можно попробовать ещё раз."
}

// Лист оплаты: валюта, промокод, email для чека, оферта и кнопка оплаты.
// После оплаты в браузере ждёт статус заказа.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaySheet(purchase: Purchase, onDismiss: () -> Unit, onPaid: () -> Unit) {
    val context = LocalContext.current
    val app = context.garvovia
    // Collecting the session state recomposes the sheet after PromoField refreshes the session, so
    // prices and the free flag pick up the new discount.
    val me = app.session.me.collectAsState().value
    val scope = rememberCoroutineScope()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The email is seeded from the profile only at first composition; later profile changes do not
    // overwrite what the user typed.
    var email by remember { mutableStateOf(me?.user?.email ?: "") }
    var accepted by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Setting this to a non-null value starts the polling effect, and setting it to null cancels
    // it because the effect is keyed on it.
    var orderId by remember { mutableStateOf<String?>(null) }  // не null = ждём оплаты заказа
    var failed by remember { mutableStateOf(false) }
    // This flag is set through a callback given to runPurchase and read once in the launcher result to
    // tell a sign-in round from a payment round.
    var huaweiSignInDone by remember { mutableStateOf(false) }

    // Результат системного окна Huawei: после входа в Huawei ID просим нажать оплату ещё раз,
    // иначе продолжаем оплату с полученным результатом.
    val huawei = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        val act = context.findActivity() ?: return@rememberLauncherForActivityResult
        // A sign-in round is consumed here, and the user is asked to tap pay again instead of
        // continuing automatically.
        if (huaweiSignInDone) {
            huaweiSignInDone = false
            error = "Вход в Huawei ID готов. Нажми кнопку оплаты ещё раз."
            return@rememberLauncherForActivityResult
        }
        // If no Activity is found under the context, the result is dropped before this point. The
        // two setters let the flow update busy and error on this sheet.
        scope.launch { purchaseFlow(act, result, app, onPaid, { busy = it }, { error = it }) }
    }

    // Опрос статуса заказа каждые 3 секунды, до 400 раз.
    LaunchedEffect(orderId) {
        val id = orderId ?: return@LaunchedEffect
        // 400 polls, 3 seconds apart, cover about 20 minutes. After that the effect ends quietly
        // and orderId stays set, so the waiting view remains.
        repeat(400) {
            delay(3000)
            // An ApiError counts as an unknown status, and unknown or pending statuses simply wait
            // for the next poll.
            val st = try { app.api.get("/api/orders/$id").str("status") } catch (e: ApiError) { null }
            when (st) {
                "paid" -> { app.session.refresh(); onPaid(); return@LaunchedEffect }
                "failed", "canceled", "cancelled" -> { failed = true; orderId = null; return@LaunchedEffect }
            }
        }
    }

    // A purchase counts as free only if it has a positive base price that discounts bring to zero.
    // A base price of 0 is not free here, so the email check still applies to it.
    val free = purchase.price > 0 && promoPrice(me, purchase.price, purchase.reading, purchase.module, purchase.product) == 0
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = Palette.sheet) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
          .padding(horizontal = 18.dp).navigationBarsPadding().padding(bottom = 18.dp)) {
            // Выбор валюты оплаты
            Row(Modifier.padding(bottom = 10.dp), Arrangement.spacedBy(8.dp), Alignment.Top) {
              // Switching currency changes the shared PayCurrency flag, which every money call
              // reads, so all prices on the sheet reformat.
              ChoiceChip("₽ RUB", !PayCurrency.usd, { PayCurrency.usd = false })
              ChoiceChip("$ USD", PayCurrency.usd, { PayCurrency.usd = true })
            }
            Text(purchase.title, style = Type.h2)
            purchase.lead?.let { Spacer(Modifier.height(8.dp)); Text(it, style = Type.small) }
            Spacer(Modifier.height(16.dp))

            // While an order is pending, return@Column skips the rest of the form, which leaves
            // only the waiting text, spinner and close button.
            if (orderId != null) {
                Text("Оплата открылась в браузере. Когда оплатишь — вернись сюда: покупка откроется сама.", style = Type.body)
                Spacer(Modifier.height(14.dp)); Loading(); GhostPill("Закрыть", onDismiss); return@Column
            }

            if (failed) {
                Text("Оплата не прошла. Деньги не списаны — можно попробовать ещё раз.", style = Type.small.copy(color = Palette.err))
                Spacer(Modifier.height(10.dp))
            }

            // PromoField draws nothing when no user is loaded.
            PromoField(me)

            // Email для чека — только для платной покупки не в демо
            if (!purchase.demoMode && !free)
              // Editing the email clears any error, including the offer error.
              Field("Email для чека", email, { email = it; error = null },
                hint = "На него придёт чек об оплате.", keyboard = KeyboardType.Email)

            CheckLine(accepted, {
                accepted = it
                // Unticking never sets an error; the offer error appears only when pay is tapped.
                if (it) { if (error == OFFER_ERROR) error = null }
            }) {
              Text("Принимаю условия оферты и согласен на обработку персональных данных")
            }
            ErrorText(error)

            purchase.note?.let { Text(it, style = Type.small, modifier = Modifier.padding(bottom = 10.dp)) }
            Spacer(Modifier.height(6.dp))

            // Both branches build the same text, except that the demo marker is added only to paid
            // purchases.
            val cta = if (free) "${purchase.button} — ${priceText(me, purchase.price, purchase.reading, purchase.module, purchase.product)}"
                      else "${purchase.button} — ${priceText(me, purchase.price, purchase.reading, purchase.module, purchase.product)}${if (purchase.demoMode) " (демо)" else ""}"
            CtaButton(cta, {
                // The offer check runs first, so a missing email is reported only after the box is
                // ticked.
                if (!accepted) { error = OFFER_ERROR; return@CtaButton }
                if (!purchase.demoMode && !free && !email.trim().matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]{2,}$"))) {
                    error = "Укажи email — на него придёт чек"; return@CtaButton
                }
                // This function never clears busy itself; only the setters passed to runPurchase and
                // purchaseFlow clear it.
                busy = true; error = null; failed = false
                scope.launch {
                    runPurchase(purchase, context, huawei, app, onPaid, free, email, { huaweiSignInDone = it }, { error = it }, { orderId = it }, { busy = it })
                }
            }, busy = busy)
        }
    }
}

// ─── Промокод под покупкой ─────────────────────────────────────────────────────

// Поле промокода: показывает активный код, применяет и убирает его.
@Composable
fun PromoField(me: Me?) {
    val app = LocalContext.current.garvovia
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // This returns after the remember calls, so the state slots stay in the same order whether or
    // not a user is loaded.
    val user = me?.user ?: return
    fun applyCode(value: String) {
        // The busy guard drops a second tap while a request is in flight.
        if (busy) return; busy = true; error = null
        scope.launch {
            try {
                // Posting an empty code removes the current promo code.
                val obj = app.api.post("/api/me/promo", buildJsonObject { put("code", value) })
                // The session is refreshed before the notice is built, so the promo branch reads
                // the newly applied code. If none is found, the notice becomes null.
                app.session.refresh()
                notice = if (value.isEmpty()) "Промокод убран"
                    else if (obj.bool("freeAccess")) "Готово: тебе открыт бесплатный доступ ко всему"
                    else if (obj["cert"] != null) {
                        val cert = obj["cert"] as? JsonObject
                        val title = (cert?.get("title") as? JsonPrimitive)?.content ?: ""
                        val module = ((cert?.get("only") as? JsonObject)?.get("module") as? JsonPrimitive)?.content
                        if (module == "plus") "Сертификат принят: $title — подписка уже действует"
                        else "Сертификат принят: $title"
                    }
                    else app.session.me.value?.user?.promo?.let { p ->
                        val target = p.target
                        if (target != null) "Промокод ${p.code} применён: скидка ${p.discount} % на «$target»"
                        else "Промокод ${p.code} применён: скидка ${p.discount} % на следующую покупку"
                    }
                // The input is cleared only on success; after an ApiError the typed code stays, so
                // the user can correct it.
                code = ""
            } catch (e: ApiError) {
                error = e.message
            } finally {
                busy = false
            }
        }
    }

    Column(Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalArrangement = Arrangement.Top) {
        // With free access, the code input and the remove button are hidden completely.
        if (user.freeAccess) {
            Text("По промокоду тебе открыт бесплатный доступ ко всему", style = Type.small.copy(color = Palette.ok))
        } else {
            user.promo?.let { p ->
                // Уже применённый код — с кнопкой «Убрать».
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val target = p.target
                    Text(if (target != null) "Промокод ${p.code}: скидка ${p.discount} % на «$target»"
                        else "Промокод ${p.code}: скидка ${p.discount} %",
                        modifier = Modifier.weight(1f), style = Type.small.copy(color = Palette.ok))
                    Spacer(Modifier.width(8.dp)); GhostPill("Убрать", { applyCode("") })
                }
            }
            Row(verticalAlignment = Alignment.Bottom) {
                // Input is capped at 200 characters, and any edit clears the last error.
                Field("Промокод", code, { code = it.take(200); error = null }, modifier = Modifier.weight(1f),
                    placeholder = "Если есть")
                Spacer(Modifier.width(8.dp))
                Box(Modifier.padding(bottom = 12.dp).height(56.dp)
                    .clip(RoundedCornerShape(16.dp)).background(Palette.ghost)
                    .clickable(enabled = !busy) { if (code.isBlank()) error = "Введи промокод" else applyCode(code.trim()) }
                    .padding(horizontal = 16.dp), Alignment.Center) {
                    Text("Применить", softWrap = false, maxLines = 1,
                        style = Type.button.copy(color = Palette.ink, fontWeight = FontWeight.SemiBold))
                }
            }
        }
        notice?.let { Text(it, style = Type.small.copy(color = Palette.ok)) }
        ErrorText(error)
    }
}
