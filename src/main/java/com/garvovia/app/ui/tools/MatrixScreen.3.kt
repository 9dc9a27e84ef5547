package com.garvovia.app.ui.tools

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garvovia.app.data.Me
import com.garvovia.app.data.PairConfig
import com.garvovia.app.garvovia
import com.garvovia.app.ui.components.AppIcons
import com.garvovia.app.ui.components.CtaButton
import com.garvovia.app.ui.components.ErrorText
import com.garvovia.app.ui.components.Field
import com.garvovia.app.ui.components.Panel
import com.garvovia.app.ui.components.rememberRemote
import com.garvovia.app.ui.practices.Toggle
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Composable
private fun PairForm(me: Me, onReport: (String, Boolean) -> Unit) {
    val api = LocalContext.current.garvovia.api
    val scope = rememberCoroutineScope()
    val cfg = rememberRemote<PairConfig>(Unit) { api.decode(PairConfig.serializer(), api.get("/api/matrix/pair/config")) }
    // Re-keyed on cfg.value, so when the config arrives the selection resets to the first own
    // entry. Null means the first person is entered by hand.
    var ownId by remember(cfg.value) { mutableStateOf(cfg.value?.own?.firstOrNull()?.id) }
    var n1 by remember { mutableStateOf("") }
    var d1 by remember { mutableStateOf("") }
    var n2 by remember { mutableStateOf("") }
    var d2 by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    Panel {
        Text("Первый человек", style = Type.h3); Spacer(Modifier.height(8.dp))
        // Выбор первого человека из своих расчётов через раскрывающийся список либо ручной ввод.
        val own = cfg.value?.own
        if (!own.isNullOrEmpty()) {
            val expanded = remember { mutableStateOf(false) }
            val selected = own.firstOrNull { it.id == ownId }
            // The fallback label also covers an ownId that is not in the list.
            val label = selected?.label ?: "Другой человек — ввести дату"
            Row(Modifier.fillMaxWidth().clickable { expanded.value = !expanded.value }.padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Из моих расчётов (${own.size})", style = Type.small)
                    Text(label, style = Type.label.copy(color = Palette.ink))
                }
                Icon(AppIcons.chevron, null, Modifier.size(20.dp).rotate(if (expanded.value) -90f else 90f), tint = Palette.mist)
            }
            if (expanded.value) {
                Column(Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    own.forEach { o ->
                        Toggle(o.label, ownId == o.id) { ownId = o.id; expanded.value = false }
                    }
                    Toggle("Другой человек — ввести дату", ownId == null) { ownId = null; expanded.value = false }
                }
            }
            Spacer(Modifier.height(10.dp))
        }
        if (ownId == null) {
            Field("Имя", n1, { n1 = it.take(40) })
            // Only digits are stored, at most 8, e.g. "01.02.1990" is kept as "01021990". The mask
            // draws the dots, so validation only needs to check for length 8.
            Field("Дата рождения", d1, { d1 = it.filter(Char::isDigit).take(8); error = null }, placeholder = "ДД.ММ.ГГГГ", keyboard = KeyboardType.Number, mask = "##.##.####")
        }
        Text("Второй человек", style = Type.h3); Spacer(Modifier.height(8.dp))
        Field("Имя", n2, { n2 = it.take(40) })
        Field("Дата рождения", d2, { d2 = it.filter(Char::isDigit).take(8); error = null }, placeholder = "ДД.ММ.ГГГГ", keyboard = KeyboardType.Number, mask = "##.##.####")
        ErrorText(error)
        // Only the date length is checked: date1 only when no own entry is picked, date2 always.
        // Names may be empty.
        CtaButton("Рассчитать совместимость", busy = busy, onClick = {
            if ((ownId == null && d1.length != 8) || d2.length != 8) { error = "Введи дату рождения в формате ДД.ММ.ГГГГ"; return@CtaButton }
            busy = true
            scope.launch {
                // runCatching turns any failure of the request into the error text instead of
                // letting it escape the coroutine.
                runCatching {
                    val body = buildJsonObject {
                        // The body carries either the own id or name1/date1, never both. Typed
                        // first-person values stay in state but are not sent while an own entry is
                        // selected.
                        if (ownId != null) put("own", ownId) else { put("name1", n1); put("date1", d1) }
                        put("name2", n2); put("date2", d2)
                    }
                    // The response is passed on as its JSON text.
                    api.post("/api/matrix/pair", body).toString()
                }.onSuccess { onReport(it, true) }.onFailure { error = "Не удалось рассчитать совместимость" }
                // This runs after both success and failure, so the button never stays busy.
                busy = false
            }
        })
    }
}
