/*
 * Shows the day's energy forecast. It fetches the energy, and also the sky when the astrology
 * feature is on, then draws a moon header, the text paragraphs, and either a locked offer or a row
 * of factor tiles. While the text is still pending, a polling effect fetches it again and writes
 * each answer back into the same remote state, so the screen redraws without a reload. Tapping
 * subscribe puts the offer into `paying`, which opens the payment sheet. A successful payment
 * clears `paying` and reloads the energy.
 */
package com.garvovia.app.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.garvovia.app.garvovia
import com.garvovia.app.data.Energy
import com.garvovia.app.data.EnergySub
import com.garvovia.app.data.FactorCard
import com.garvovia.app.data.Me
import com.garvovia.app.data.Sky
import com.garvovia.app.ui.components.CtaButton
import com.garvovia.app.ui.components.MONTHS_GEN
import com.garvovia.app.ui.components.MoonDisc
import com.garvovia.app.ui.components.Panel
import com.garvovia.app.ui.components.PaySheet
import com.garvovia.app.ui.components.Purchase
import com.garvovia.app.ui.components.ScreenColumn
import com.garvovia.app.ui.components.Show
import com.garvovia.app.ui.components.dayTitle
import com.garvovia.app.ui.components.rememberRemote
import com.garvovia.app.ui.main.goTab
import com.garvovia.app.ui.main.openHref
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import java.time.LocalDate
import java.time.OffsetDateTime
import kotlinx.coroutines.delay

@Composable
fun EnergyScreen(me: Me, nav: NavController) {
    val api = LocalContext.current.garvovia.api
    val energy = rememberRemote(LocalDate.now()) { api.decode(Energy.serializer(), api.get("/api/energy")) }
    val sky = rememberRemote(LocalDate.now()) {
        // With astrology off the sky is null, so the header skips the moon disc and the heading
        // never uses a phase text.
        if (me.isOn("astrology")) api.decode(Sky.serializer(), api.get("/api/astrology/sky")) else null
    }
    // Each polled answer replaces energy.value directly, so a finished text takes the place of the
    // pending one on screen.
    PollPendingEnergy(energy.value) { energy.value = it }
    // Holds the offer taken from e.sub at tap time and is non-null only while the payment sheet is
    // open.
    var paying by remember { mutableStateOf<EnergySub?>(null) }
    ScreenColumn(onBack = { nav.popBackStack() }) {
        energy.Show { e ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The disc and its 14 dp gap appear only when both the sky and its moon are
                // present.
                sky.value?.moon?.let { moon ->
                    MoonDisc(moon.phase, moon.angle, 72.dp)
                    Spacer(Modifier.width(14.dp))
                }
                Column {
                    Text(e.title.ifBlank { dayTitle() }, style = Type.small)
                    Text("Энергия дня", style = Type.label.copy(color = Palette.accent))
                }
            }
            // Locked days always get the sales heading. Otherwise the moon's phase text is used,
            // falling back to the plain label when there is no sky or moon.
            Text(
                if (e.locked) "Твой личный прогноз на каждый день" else sky.value?.moon?.phaseText ?: "Энергия дня",
                style = Type.h1,
            )
            if (e.pending) {
                Text("Дописываю текст дня — он обновится сам через минуту-другую.", style = Type.small)
            }
            e.text.forEach { paragraph ->
                Text(paragraph, style = Type.body.copy(color = Color(0xFFE4DCF3), fontSize = 17.sp, lineHeight = 28.sp))
            }
            // Locked wins over everything else: factor cards and the diary button stay hidden even
            // when the server sends cards.
            if (e.locked) {
                // If e.sub is null, paying stays null and tapping opens no sheet.
                LockedBlock(e, onSubscribe = { paying = e.sub }, nav)
            } else if (e.cards.isNotEmpty()) {
                Text("Из чего сложился день", style = Type.h3)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(e.cards.size) { index ->
                        FactorTile(e.cards[index], nav)
                    }
                }
            }
            if (!e.locked && me.isOn("mood_diary")) {
                Spacer(Modifier.height(4.dp))
                CtaButton("Отметить день в дневнике", onClick = { nav.goTab("diary") })
            }
        }
    }
    // After payment the sheet is closed first, then reload fetches the energy again so the
    // unlocked text replaces the locked block.
    paying?.let { sub ->
        SubscriptionSheet(sub, onDismiss = { paying = null }, onPaid = {
            paying = null
            energy.reload()
        })
    }
}

/**
 * One factor in a fixed 150 dp tile that opens card.href when tapped; a blank href leaves the tile
 * inert.
 */
@Composable
private fun FactorTile(card: FactorCard, nav: NavController) {
    val context = LocalContext.current
    val api = context.garvovia.api
    Column(
        modifier = Modifier
            .width(150.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Palette.panel)
            .border(1.dp, Palette.line, RoundedCornerShape(16.dp))
            .clickable(enabled = card.href.isNotBlank()) { nav.openHref(context, card.href) }
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(card.kicker, style = Type.small)
        val num = card.num?.content
        // Only one visual is drawn, in the order number, image, moon. A card with both a number
        // and an image shows just the number, and a card with none shows only the kicker and
        // title.
        when {
            num != null -> Text(num, style = Type.h1.copy(color = Palette.accent, fontWeight = FontWeight.Bold))
            card.image != null -> AsyncImage(
                model = api.url(card.image),
                contentDescription = null,
                modifier = Modifier
                    .size(40.dp, 64.dp)
                    .clip(RoundedCornerShape(6.dp)),
                contentScale = ContentScale.Crop,
            )
            card.moon != null -> MoonDisc(card.moon, card.moonAngle, 40.dp)
        }
        Text(card.title, style = Type.label.copy(color = Palette.ink))
    }
}

@Composable
private fun LockedBlock(e: Energy, onSubscribe: () -> Unit, nav: NavController) {
    val context = LocalContext.current
    Panel {
        // The reason "subscription" gets renewal wording, chosen by sub.trial. Any other reason
        // lists the full readings whose purchase unlocks the trial.
        if (e.reason == "subscription") {
            Text(
                if (e.sub?.trial == true)
                    "Бесплатный период закончился. Целиком энергия дня будет каждый день с подпиской — без автосписания."
                else
                    "Подписка закончилась. Продли её, и энергия дня снова будет каждый день — без автосписания.",
                style = Type.body,
            )
            Spacer(Modifier.height(12.dp))
            // With no sub attached the button reads a price of 0.
            CtaButton("Оформить подписку — ${e.sub?.price ?: 0} ₽", onClick = onSubscribe)
        } else {
            Text(
                "Энергия дня собирается из твоих полных разборов. Открой любой — и ${e.sub?.trialDays ?: 30} дней она будет бесплатной; чем больше разборов, тем точнее прогноз.",
                style = Type.body,
            )
            Spacer(Modifier.height(8.dp))
            e.items.forEachIndexed { index, item ->
                if (index > 0) HorizontalDivider(color = Palette.line)
                Row(
                    Modifier.fillMaxWidth().clickable { nav.openHref(context, item.href) }.padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("${item.title} — ${item.product}", style = Type.bodyInk, modifier = Modifier.weight(1f))
                    // Readings already open show a label instead of their price.
                    Text(if (item.open) "открыт" else "${item.price} ₽", style = Type.small)
                }
            }
        }
    }
}

/**
 * Turns an ISO offset timestamp into a day number followed by the genitive month name. For a
 * timestamp in March the month comes from MONTHS_GEN[2], because monthValue is 1-based. Any parse
 * failure, including a string without an offset, gives null.
 */
private fun dayMonth(iso: String): String? {
    return try {
        val date = OffsetDateTime.parse(iso).toLocalDate()
        "${date.dayOfMonth} ${MONTHS_GEN[date.monthValue - 1]}"
    } catch (e: Throwable) {
        null
    }
}

@Composable
fun SubscriptionSheet(sub: EnergySub, onDismiss: () -> Unit, onPaid: () -> Unit) {
    val api = LocalContext.current.garvovia.api
    // True while the current paid period has not ended yet.
    val running = sub.until != null && try {
        OffsetDateTime.parse(sub.until).toInstant().toEpochMilli() > System.currentTimeMillis()
    } catch (e: Throwable) {
        false
    }
    PaySheet(
        purchase = Purchase(
            title = "Подписка на энергию дня",
            price = sub.price,
            lead = "30 дней энергии дня: каждый день — текст по твоим картам, утром он уже готов. Без автосписания: продлеваешь сам, когда захочешь.",
            note = if (running) "Оплаченные 30 дней добавятся к текущему периоду — после ${sub.until?.let { dayMonth(it) }}." else "Подписка начнётся сразу после оплаты.",
            demoMode = sub.demoMode,
            order = { body -> api.post("/api/energy/subscribe", body) },
        ),
        onDismiss = onDismiss,
        onPaid = onPaid,
    )
}

// While the day's text is being written, asks for the energy again every 5 seconds and hands each
// new answer on.
@Composable
private fun PollPendingEnergy(energy: Energy?, onEnergy: (Energy) -> Unit) {
    val api = LocalContext.current.garvovia.api
    // The key is only the pending flag, so a new answer with the same flag does not restart the
    // loop. When an answer turns pending false, the key changes and the restarted effect exits at
    // once.
    LaunchedEffect(energy?.pending) {
        // While the energy is still loading it is null, so the effect ends here and runs again
        // once the key changes.
        var current = energy ?: return@LaunchedEffect
        // The loop checks the latest answer, not the one the effect started with, so it ends right
        // after handing on the first non-pending result.
        while (current.pending) {
            delay(5000)
            // A failed poll is dropped and polling goes on.
            runCatching { api.decode(Energy.serializer(), api.get("/api/energy")) }
                .getOrNull()?.let { current = it; onEnergy(it) }
        }
    }
}
