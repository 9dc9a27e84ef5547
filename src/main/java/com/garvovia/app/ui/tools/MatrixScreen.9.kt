package com.garvovia.app.ui.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.garvovia.app.data.Me
import com.garvovia.app.data.Offer
import com.garvovia.app.ui.components.AppIcons
import com.garvovia.app.ui.components.CtaButton
import com.garvovia.app.ui.components.OutlineButton
import com.garvovia.app.ui.components.promoPrice
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type

// Roman numeral shown above each tariff card, keyed by offer tier.
private val NUMERALS = mapOf("t1" to "I", "t2" to "XXI", "upgrade" to "XXI", "pair" to "VI")
/**
 * Draws one card per offer, in list order. Every card's button passes its own offer to
 * onOfferClick.
 */
@Composable
private fun Tariffs(me: Me, list: List<Offer>, onOfferClick: (Offer) -> Unit) {
    androidx.compose.material3.Text("Открыть разбор", style = Type.h2)
    list.forEach {
        val promo = promoPrice(me, it.price)
        // Every tier other than "t1" gets the tinted background, including tiers missing from
        // NUMERALS. The accent border marks only offers flagged best.
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(if (it.tier != "t1") Color(0x332E1C60) else Palette.panel).border(1.dp, if (it.best) Palette.accent else Palette.line, RoundedCornerShape(18.dp)).padding(18.dp)) {
            if (it.best) androidx.compose.material3.Text("Всё о тебе", Modifier.clip(CircleShape).background(Palette.cta).padding(horizontal = 12.dp, vertical = 4.dp), style = Type.label.copy(color = Color.White))
            // A tier with no entry in NUMERALS shows no numeral line.
            NUMERALS[it.tier]?.let { n -> androidx.compose.material3.Text(n, Modifier.padding(top = 6.dp), style = Type.h2.copy(color = Palette.gold)) }
            androidx.compose.material3.Text(it.title, style = Type.h2)
            it.note?.let { n -> androidx.compose.material3.Text(n, style = Type.small) }
            Row(Modifier.padding(vertical = 8.dp), Arrangement.Start, Alignment.Bottom) {
                androidx.compose.material3.Text("$promo ₽", style = Type.h1)
                // The crossed-out list price appears only when promoPrice changed it, so an
                // unchanged price is never shown twice.
                if (promo != it.price) { Spacer(Modifier.width(10.dp)); androidx.compose.material3.Text("${it.price} ₽", style = Type.body.copy(color = Palette.mist, textDecoration = TextDecoration.LineThrough)) }
            }
            it.features.forEach { f -> Row(Modifier.padding(vertical = 3.dp), Arrangement.Start, Alignment.Top) { Icon(AppIcons.check, null, Modifier.padding(top = 3.dp, end = 8.dp).size(16.dp), Palette.ok); androidx.compose.material3.Text(f, style = Type.body) } }
            Spacer(Modifier.height(12.dp))
            // The best offer gets the filled button and the others get outline ones. A promo price
            // of zero swaps the price label for the promo-code text.
            if (it.best) CtaButton(if (promo == 0) "Открыть по промокоду" else "Выбрать — $promo ₽", { onOfferClick(it) })
            else OutlineButton(if (promo == 0) "Открыть по промокоду" else "Выбрать — $promo ₽", { onOfferClick(it) })
        }
    }
}
