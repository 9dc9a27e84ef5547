/*
 * Builds the gift-certificate UI: the screen where an option is picked and paid for, list rows for
 * certificates, a full certificate card, an entry card, and two collapsible profile sections for
 * certificates bought and received. GiftScreen loads the options from /api/gift and the user's own
 * certificates from /api/gifts, and shows either the purchase form or one certificate, depending
 * on local state. After a payment, the list key is bumped and a LaunchedEffect opens the first
 * returned certificate. Sharing goes through shareGift: it copies the code, downloads the card
 * image into the cache, and sends it through the system chooser, or sends plain text if the
 * download fails.
 */
package com.garvovia.app.ui.gift

import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.FileProvider
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.garvovia.app.data.Lang
import com.garvovia.app.data.Me
import com.garvovia.app.garvovia
import com.garvovia.app.ui.components.CtaButton
import com.garvovia.app.ui.components.FadedPicture
import com.garvovia.app.ui.components.GhostPill
import com.garvovia.app.ui.components.OpenSpoilers
import com.garvovia.app.ui.components.Panel
import com.garvovia.app.ui.components.ChoiceChip
import com.garvovia.app.ui.components.PayCurrency
import com.garvovia.app.ui.components.PaySheet
import com.garvovia.app.ui.components.Purchase
import com.garvovia.app.ui.components.ScreenColumn
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.components.money
import com.garvovia.app.ui.components.moneyPlusYear
import com.garvovia.app.ui.components.rememberRemote
import com.garvovia.app.ui.components.shareText
import com.garvovia.app.ui.components.usdPayable
import com.garvovia.app.ui.main.openHref
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import okhttp3.Request
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Экран дарения разбора.
 *  Если [open] задан — сразу открыт этот сертификат. */
@Composable
fun GiftScreen(me: Me, nav: NavController, open: String? = null) {
    val app = LocalContext.current.garvovia
    // Counter passed as the key for the /api/gifts load; onPaid increments it so the list is
    // requested again after a purchase.
    var refresh by remember { mutableIntStateOf(0) }
    val gift = rememberRemote(Unit) { app.api.decode(GiftView.serializer(), app.api.get("/api/gift")) }
    val mine = rememberRemote(refresh) { app.api.decode(GiftsView.serializer(), app.api.get("/api/gifts")) }
    // Id of the option the user tapped; null until the first tap, so the first option acts as the
    // default.
    var pick by remember { mutableStateOf<String?>(null) }
    val toState = remember { mutableStateOf("") }
    val wishState = remember { mutableStateOf("") }
    val payingState = remember { mutableStateOf(false) }
    var paying by payingState
    // When non-null, the whole screen shows this certificate instead of the form.
    var saved by remember { mutableStateOf<GiftCert?>(null) }
    // Set by onPaid and cleared by the effect once it has opened a certificate from the refreshed
    // list.
    var justGifted by remember { mutableStateOf(false) }

    // обновился список после оплаты — открыть только что подаренный; иначе — сертификат из [open]
    LaunchedEffect(mine.value, justGifted) {
        // Treats the first entry of the returned list as the certificate just bought; the flag is
        // cleared only when the list has at least one entry, so an empty reply leaves it pending
        // for the next list value.
        if (justGifted) {
            mine.value?.gifts?.firstOrNull()?.let { saved = it; justGifted = false }
        }
        // Looks up the certificate from the open argument only while nothing is shown yet, so a
        // certificate picked later is not replaced when the list changes.
        if (open != null && saved == null) {
            mine.value?.gifts?.firstOrNull { it.id == open }?.let { saved = it }
        }
    }

    // While a deep-linked certificate waits for the list to load, only an empty titled screen with
    // a back action is drawn, so the purchase form never appears in between.
    if (open != null && saved == null && mine.value == null) {
        ScreenColumn("Подарочный сертификат", null, { nav.popBackStack() }) { }
        return
    }

    // Back behaves differently by entry path: arriving with open pops the navigation stack;
    // arriving from the form clears saved and returns to the form.
    saved?.let { s ->
        ScreenColumn("Подарочный сертификат", null, { if (open != null) nav.popBackStack() else { saved = null } }) {
            Certificate(s)
        }
        return
    }

    ScreenColumn("Подарить разбор", null, { nav.popBackStack() }) {
        Text("Подарочный сертификат: близкий человек получит полный разбор о себе или подписку GarvoVia Плюс.", style = Type.body)
        gift.value?.let { g ->
            val shown = g.options.filter { !PayCurrency.usd || usdPayable(it.price) }
            val form = shown.find { it.id == pick } ?: shown.firstOrNull()
            Panel {
                Text("Валюта оплаты", style = Type.h3)
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The RUB chip is selected whenever usd is false, and tapping it clears the flag.
                    ChoiceChip(
                        "₽ RUB",
                        !PayCurrency.usd,
                        { PayCurrency.usd = false }
                    )
                    // This chip mirrors the RUB chip: it is selected when usd is true, and tapping it sets
                    // the flag.
                    ChoiceChip(
                        "$ USD",
                        PayCurrency.usd,
                        { PayCurrency.usd = true }
                    )
                }
            }
            // Две обложки в ряд.
            shown.chunked(2).forEach { row ->
                Row(
                    Modifier.fillMaxWidth().height(IntrinsicSize.Max),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The card tapped last gets the thicker gold border, because active compares
                    // each option with form.
                    row.forEach { o ->
                        val active = o.id == form?.id
                        Column(
                            Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .clip(RoundedCornerShape(16.dp))
                                .background(Color(0xB30D162A))
                                .border(
                                    if (active) 2.dp else 1.dp,
                                    if (active) Color(0xFFF5D58A) else Palette.cardLine,
                                    RoundedCornerShape(16.dp),
                                )
                                .clickable { pick = o.id },
                        ) {
                            AsyncImage(
                                model = app.api.url(o.image),
                                contentDescription = null,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(1.7492712f),
                                contentScale = ContentScale.Crop,
                            )
                            // The weighted inner Column, with the weighted Spacer below the title,
                            // pushes the price to the bottom of the equal-height card whatever the
                            // title length.
                            Column(Modifier.weight(1f).padding(start = 10.dp, end = 10.dp, top = 6.dp, bottom = 12.dp)) {
                                Text(o.title, style = Type.bodyInk.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold))
                                Spacer(Modifier.weight(1f))
                                Text(
                                    if (o.id == "plus-year") moneyPlusYear(o.price) else money(o.price),
                                    style = Type.bodyInk.copy(color = Color(0xFFF5D58A), fontWeight = FontWeight.Bold),
                                )
                            }
                        }
                    }
                    // Fills the empty half of a one-card row, so a lone card keeps the same width
                    // as cards in full rows.
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }

            // свои сертификаты — ниже формы; тап открывает карточку
            val own = mine.value?.gifts?.takeIf { it.isNotEmpty() }

            Panel { GiftPanel(form, toState, wishState, payingState) }

            if (own != null) {
                Text("Твои сертификаты", style = Type.h2)
                // Tapping an own certificate stores it in saved, which switches the screen to the
                // certificate view with back returning to the form.
                own.forEach { cert -> GiftRow(cert) { saved = cert } }
            }

            // The sheet is shown only while paying is set and an option exists. The pay lambda
            // captures the current form, to and wish values, and onPaid closes the sheet and
            // starts the open-the-new-certificate path.
            if (paying && form != null) {
                PaySheet(
                    Purchase(
                        title = "Подарочный сертификат",
                        price = form.price,
                        button = "Оплатить",
                        lead = form.title,
                        demoMode = g.demoMode,
                        reading = false,
                        product = "gift",
                        order = { postGiftOrder(app, form, toState, wishState, it) },
                    ),
                    onDismiss = { paying = false },
                    onPaid = { paying = false; justGifted = true; refresh++ },
                )
            }
        }
    }
}

/** Свой сертификат в списке: обложка слева, текст справа.
 *  Весь ряд — кнопка. */
@Composable
fun GiftRow(g: GiftCert, onClick: () -> Unit) {
    // One list row for a certificate: a cover thumbnail, then title, code and used state; the
    // whole bordered row is the click target.
    val app = LocalContext.current.garvovia
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .border(1.dp, Palette.cardLine, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(
            model = app.api.url(g.image),
            contentDescription = null,
            modifier = Modifier.width(96.dp).height(55.dp).clip(RoundedCornerShape(10.dp)),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // Adds the recipient after a dash only when to is non-null; for example, title Разбор
            // with to Мама shows "Разбор — Мама".
            Text(g.to?.let { "${g.title} — $it" } ?: g.title, style = Type.bodyInk.copy(fontWeight = FontWeight.SemiBold))
            Text(g.code, style = Type.bodyInk.copy(color = Color(0xFFF5D58A), fontWeight = FontWeight.Bold, letterSpacing = 1.sp))
            Text(
                if (g.used) "Использован" else "Не использован",
                style = Type.small.copy(color = if (g.used) Palette.mist else Palette.ok),
            )
        }
    }
}

/** Полноразмерная картинка сертификата с кодом и кнопками. */
@Composable
private fun Certificate(s: GiftCert) {
    // Large card for one certificate: its card image, code, used state, and copy and share
    // actions.
    val ctx = LocalContext.current
    val app = ctx.garvovia
    val clip = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    AsyncImage(
        model = app.api.url(s.card),
        contentDescription = s.code,
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1.7492712f)
            .clip(RoundedCornerShape(18.dp))
            .border(1.dp, Color(0x73F5D58A), RoundedCornerShape(18.dp)),
        contentScale = ContentScale.Fit,
    )
    Text(
        s.code,
        modifier = Modifier.fillMaxWidth(),
        style = Type.h2.copy(color = Color(0xFFF5D58A), fontSize = 30.sp, letterSpacing = 3.sp, textAlign = TextAlign.Center),
    )
    Text(
        if (s.used) "Использован" else "Не использован",
        modifier = Modifier.fillMaxWidth(),
        style = Type.small.copy(color = if (s.used) Palette.mist else Palette.ok, textAlign = TextAlign.Center),
    )
    // Copies through Compose's clipboard manager, with no toast; the share path below copies again
    // by itself.
    CtaButton("Скопировать код", onClick = { clip.setText(AnnotatedString(s.code)) })
    // shareGift suspends on network and file work, so it runs in the composition's coroutine scope
    // rather than in the click callback.
    GhostPill("Поделиться", onClick = { scope.launch { shareGift(ctx, s) } })
}

/**
 * Поделиться сертификатом: код кладётся в буфер обмена, картинка
 * сертификата с кодом в подписи уходит через системный выбор приложений.
 * Если картинку получить не удалось — отправляется только код.
 */
internal suspend fun shareGift(ctx: Context, s: GiftCert) {
    // The code is the whole text payload: the caption next to the image and the only content when
    // the fallback path is used.
    val text = s.code
    // Clipboard and Toast are used on the main dispatcher; Toast in particular needs a thread with
    // a Looper.
    withContext(Dispatchers.Main) {
        val clip = ctx.getSystemService(android.content.ClipboardManager::class.java)
        clip?.setPrimaryClip(ClipData.newPlainText("GarvoVia", s.code))
        Toast.makeText(ctx, Lang.tr("Код скопирован — вставь его в сообщение"), Toast.LENGTH_LONG).show()
    }

    val api = ctx.garvovia.api
    val file = withContext(Dispatchers.IO) {
        // Cached copies are named by certificate code under cacheDir/shared, so each certificate
        // is downloaded once and then reused.
        val dir = File(ctx.cacheDir, "shared").apply { mkdirs() }
        val out = File(dir, "GarvoVia-${s.code}.jpg")
        // A non-empty file from an earlier share is returned without any network call.
        if (out.isFile && out.length() > 0) return@withContext out
        val req = Request.Builder().url(api.url(s.card)).build()
        try {
            api.http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return@withContext null
                // The download goes to a .part file and is renamed only when complete, so an
                // interrupted copy never leaves a partial file under the final name that the cache
                // check above would reuse.
                val tmp = File("${out.path}.part")
                tmp.outputStream().use { r.body!!.byteStream().copyTo(it) }
                if (tmp.renameTo(out)) out else null
            }
        } catch (e: IOException) {
            // Network and file errors are caught here, so sharing still ends with the text-only
            // path instead of failing.
            null
        }
    }

    // No image means a plain-text share of the code through shareText.
    if (file == null) {
        shareText(ctx, text)
        return
    }
    // FileProvider throws IllegalArgumentException if this authority has no registered provider,
    // or if its paths do not cover the shared cache folder.
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "image/jpeg"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_TEXT, text)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The URI is placed in clipData as well as in EXTRA_STREAM, because the read grant flag
        // applies to URIs carried in clipData; the item also carries the code text.
        clipData = ClipData(ClipDescription("GarvoVia", arrayOf("image/jpeg", ClipDescription.MIMETYPE_TEXT_PLAIN)), ClipData.Item(text, null, null, uri))
    }
    // NEW_TASK allows starting the chooser from a non-Activity context, and the read grant is
    // repeated on the chooser intent so the receiving app can open the image.
    ctx.startActivity(
        Intent.createChooser(intent, "Поделиться")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
    )
}

/** Карточка перехода на экран дарения. */
@Composable
fun GiftBlock(nav: NavController) {
    // Tappable entry card that navigates to the gift route.
    val app = LocalContext.current.garvovia
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0xFF0D172E))
            .border(1.dp, Palette.cardLine, RoundedCornerShape(20.dp))
            .clickable { nav.navigate("gift") },
    ) {
        // The fade colour matches the card background, so the picture blends into the card.
        FadedPicture("/static/gift.webp", fade = Color(0xFF0D172E))
        // The negative offset pulls the heading up over the faded lower edge of the picture.
        Column(
            Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp).offset(y = (-28).dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text("Подарить разбор", style = Type.h3)
            Text(
                "Подарочный сертификат на полный разбор или подписку GarvoVia Плюс для близкого человека",
                style = Type.body,
            )
        }
    }
}

/** Мои сертификаты — сворачиваемая секция.
 *  Тап по строке — экран этого сертификата. */
@Composable
fun MyGifts(nav: NavController) {
    // Loads the user's certificates once (key Unit) and draws nothing while loading or when the
    // list is empty, because of the early return.
    val app = LocalContext.current.garvovia
    val mine = rememberRemote(Unit) { app.api.decode(GiftsView.serializer(), app.api.get("/api/gifts")) }
    val gifts = mine.value?.gifts?.takeIf { it.isNotEmpty() } ?: return
    // The open state is kept in OpenSpoilers.map under profile-gifts instead of remember; a
    // missing key counts as collapsed.
    val open = OpenSpoilers.map["profile-gifts"] == true
    Panel {
        Text(
            "${if (open) "▾" else "▸"} Мои сертификаты · ${gifts.size}",
            modifier = Modifier.fillMaxWidth().clickable { OpenSpoilers.map["profile-gifts"] = !open },
            style = Type.h3,
        )
        // Each row opens the certificate's own route, gift/ followed by its id.
        if (open) gifts.forEach { s ->
            Spacer(Modifier.height(8.dp))
            GiftRow(s) { nav.navigate("gift/${s.id}") }
        }
    }
}

/** Подаренные мне сертификаты — сворачиваемая секция.
 *  Тап по картинке — полноразмерно в диалоге; пока сертификат не использован,
 *  кнопка «Пройти разбор» открывает его ссылку. */
@Composable
fun ReceivedGifts(me: Me, nav: NavController) {
    // Received certificates come from me.user with no network call; a null user or an empty list
    // renders nothing.
    val ctx = LocalContext.current
    val app = ctx.garvovia
    val certs = me.user?.certs?.takeIf { it.isNotEmpty() } ?: return
    val open = OpenSpoilers.map["profile-received"] == true
    // Holds the card path shown in the full-size dialog; null means no dialog.
    var preview by remember { mutableStateOf<String?>(null) }
    Panel {
        Text(
            "${if (open) "▾" else "▸"} Мне подарили · ${certs.size}",
            modifier = Modifier.fillMaxWidth().clickable { OpenSpoilers.map["profile-received"] = !open },
            style = Type.h3,
        )
        if (open) certs.forEach { s ->
            Spacer(Modifier.height(8.dp))
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .border(1.dp, Palette.cardLine, RoundedCornerShape(16.dp))
                    .padding(8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only certificates that have a card image can be tapped for preview; others show
                // a thumbnail that does nothing.
                val canOpen = s.card != null
                AsyncImage(
                    model = app.api.url(s.image),
                    contentDescription = null,
                    modifier = Modifier
                        .width(96.dp)
                        .height(55.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .clickable(enabled = canOpen) { preview = s.card },
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(s.title, style = Type.bodyInk.copy(fontWeight = FontWeight.SemiBold))
                    Text(
                        if (s.used) "Использован" else "Не использован",
                        style = Type.small.copy(color = if (s.used) Palette.mist else Palette.ok),
                    )
                    val link = s.href
                    // The link button appears only when an href exists and the certificate is not
                    // yet used.
                    if (link != null && !s.used) {
                        Spacer(Modifier.height(6.dp))
                        GhostPill("Пройти разбор", onClick = { nav.openHref(ctx, link) })
                    }
                }
            }
        }
    }
    // тап — полноразмерная картинка поверх всего, по тапу закрывается
    preview?.let { src ->
        Dialog(onDismissRequest = { preview = null }) {
            // Both onDismissRequest and a tap on the image clear preview, which removes the dialog
            // on the next composition.
            AsyncImage(
                model = app.api.url(src),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.7492712f)
                    .clip(RoundedCornerShape(16.dp))
                    .clickable { preview = null },
                contentScale = ContentScale.Fit,
            )
        }
    }
}
