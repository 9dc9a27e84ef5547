package com.garvovia.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.garvovia.app.garvovia
import com.garvovia.app.data.SpreadInfo
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type

/** Выбор расклада Таро: карточка на каждый расклад конфига, выбранная подсвечена. */
@Composable
fun SpreadPicker(spreads: Map<String, SpreadInfo>, selected: String, onPick: (String) -> Unit) {
    // Prices follow the session, so a promo code changes them at once.
    val me = LocalContext.current.garvovia.session.me.collectAsState().value
    // Spreads are matched by key, so the highlighted card is whichever key equals selected.
    spreads.forEach { (key, spread) ->
        val active = selected == key
        Column(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(if (active) Palette.tabActive else Palette.fieldBg)
                .border(1.dp, if (active) Palette.accent else Palette.line, RoundedCornerShape(14.dp))
                .clickable { onPick(key) }
                .padding(14.dp),
        ) {
            Text(spread.title, style = Type.h3)
            // Exactly 3 positions gives «карты»; any other count gives «карт».
            Text("${spread.subtitle}. ${spread.positions.size} ${if (spread.positions.size == 3) "карты" else "карт"}.", style = Type.small)
            Text(
                if (spread.paid) "Толкование — ${priceText(me, spread.price)}" else "Бесплатно",
                style = Type.label.copy(color = if (spread.paid) Palette.accent else Palette.ok),
            )
        }
    }
}
