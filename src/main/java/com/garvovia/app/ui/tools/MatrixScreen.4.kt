package com.garvovia.app.ui.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import com.garvovia.app.data.MatrixReport
import com.garvovia.app.data.Me
import com.garvovia.app.data.Offer
import com.garvovia.app.garvovia
import com.garvovia.app.ui.components.PaySheet
import com.garvovia.app.ui.components.Purchase
import com.garvovia.app.ui.components.ScreenColumn
import com.garvovia.app.ui.components.promoPrice
import com.garvovia.app.ui.components.rememberRemote
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal fun pairFormText1(t: MutableState<String>): String = t.value
internal fun pairFormText2(t: MutableState<String>): String = t.value
internal fun pairFormText3(t: MutableState<String>): String = t.value
internal fun pairFormText4(t: MutableState<String>): String = t.value
internal fun pairFormText5(t: MutableState<String>): String = t.value
private fun pairFormTitle(t: MutableState<String>): String = t.value
private fun pairFormFlag(t: MutableState<Boolean>): Boolean = t.value
internal fun pairFormFlag(t: MutableState<Boolean>, v: Boolean) { t.value = v }

@Composable
private fun MatrixReportScreen(me: Me, orderId: String, homePair: Boolean, navController: NavController, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val api = ctx.garvovia.api
    val scope = rememberCoroutineScope()
    val reloadKey = remember { mutableIntStateOf(0) }
    val client = remember(api, homePair, orderId) {
        suspend {
            val path = if (homePair) "/api/matrix/pair/$orderId" else "/api/report/$orderId"
            api.decode(MatrixReport.serializer(), api.get(path, setOf(402)))
        }
    }
    // Keyed on reloadKey, so bumping it refetches the report without changing orderId.
    val state = rememberRemote(orderId, reloadKey.intValue, loader = client)
    var upgradeTarget by remember { mutableStateOf<Offer?>(null) }
    var rewardMessage by remember { mutableStateOf<String?>(null) }
    val report = state.value

    ScreenColumn(onBack = onBack) {
        MatrixReportScreenContent(
            state = state, api = api, orderId = orderId,
            homePair = homePair, navController = navController,
            me = me, scope = scope, ctx = ctx,
            reportState = report, target = upgradeTarget, message = rewardMessage
        )
    }

    // Copied into a local because a delegated var can't be smart-cast after the null check below.
    val offer = upgradeTarget
    if (report != null && offer != null) {
        // A promo price of 0 only changes the button label; the offer price is still passed to
        // Purchase.
        val free = promoPrice(me, offer.price) == 0
        val purchase = Purchase(
            if (homePair) "Открыть совместимость" else "Тариф «${offer.title}»",
            offer.price, if (free) "Открыть по промокоду" else "Оплатить",
            offer.features.joinToString(" · "),
            if (report.demoMode) null
            else "Как только платёжный сервис подтвердит оплату, отчёт откроется сам.",
            report.demoMode,
            buy = remember<suspend (JsonObject) -> JsonObject>(report, homePair, api, offer) {
                { body ->
                    val path = if (homePair) "/api/matrix/pair/${report.id}/order"
                        else "/api/orders/${report.id}"
                    // Map plus replaces any "tier" key already in body, so the chosen offer's tier
                    // is always the one sent.
                    api.post(path, JsonObject(body + ("tier" to JsonPrimitive(offer.tier))))
                }
            }
        )
        PaySheet(purchase, onDismiss = remember { { upgradeTarget = null } }, onDone = remember { {
            // Closes the sheet and bumps reloadKey so the report is fetched again after payment.
            upgradeTarget = null; reloadKey.intValue += 1
        } })
    }
}

internal fun pairTitle(names: List<String>): String {
    // Missing list entries count as blank, so an empty list gives the generic title.
    val left = names.getOrElse(0) { "" }
    val right = names.getOrElse(1) { "" }
    if (left.isBlank() && right.isBlank()) return "Матрица совместимости"
    // listOf("X", " ") gives "X и второй: совместимость".
    return "${left.ifBlank { "Первый" }} и ${right.ifBlank { "второй" }}: совместимость"
}
