package com.garvovia.app.ui.tools

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.garvovia.app.data.AstroPairConfig
import com.garvovia.app.data.Me
import com.garvovia.app.garvovia
import com.garvovia.app.ui.components.BirthFields
import com.garvovia.app.ui.components.BirthState
import com.garvovia.app.ui.components.ChoiceChip
import com.garvovia.app.ui.components.CtaButton
import com.garvovia.app.ui.components.ErrorText
import com.garvovia.app.ui.components.Panel
import com.garvovia.app.ui.components.rememberRemote
import com.garvovia.app.ui.theme.Type
import kotlinx.coroutines.launch

@Composable
private fun PairForm(me: Me, onReport: (String) -> Unit) {
    val api = LocalContext.current.garvovia.api
    val scope = rememberCoroutineScope()
    val config = rememberRemote(Unit) { api.get("/api/astrology/pair/config")
        .let { api.decode(AstroPairConfig.serializer(), it) } }

    // [своя] и [собеседник]
    val people = remember { listOf(
        BirthState().apply { fill(me.user?.birth) },
        BirthState(),
    ) }

    // Null means no choice has been made yet, an empty string means the first person is entered by
    // hand, and any other value is the id of an own chart.
    var own by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(config.value) {
        // Only the first run assigns, so a later config value never overrides a choice already
        // made. When there is no own chart to take, the form falls back to manual entry.
        if (own == null) own = config.value?.own?.firstOrNull()?.id ?: ""
    }

    var busy by remember { mutableStateOf(false) }
    var calcError by remember { mutableStateOf<String?>(null) }

    Panel {
        Text(
            "Сравнение двух натальных карт: аспекты между планетами двоих " +
                "и дома, которые каждый задевает в жизни другого.",
            style = Type.small,
        )
        Spacer(Modifier.height(10.dp))

        Text("Первый человек", style = Type.h3)
        // свои карты — из /api/astrology/pair/config
        val ownCharts = config.value?.own.orEmpty()
        // Without own charts no chips are shown, and the first person's fields are used.
        if (ownCharts.isNotEmpty()) {
            ownCharts.forEach { o ->
                ChoiceChip(o.label, own == o.id, onClick = { own = o.id },
                    modifier = Modifier.padding(vertical = 3.dp))
            }
            ChoiceChip("Ввести данные первого человека", own == "",
                onClick = { own = "" },
                modifier = Modifier.padding(vertical = 3.dp))

            Spacer(Modifier.height(8.dp))
        }
        // The fields show both before a choice exists and when manual entry is picked, matching
        // the hasOwn check in the button.
        if (own.isNullOrEmpty()) BirthFields(people[0])

        Spacer(Modifier.height(8.dp))
        Text("Второй человек", style = Type.h3)
        BirthFields(people[1])

        ErrorText(calcError)
        CtaButton(
            "Рассчитать совместимость",
            busy = busy,
            onClick = {
                // при выбранной своей карте первый человек не проверяется и не отправляется
                val hasOwn = !own.isNullOrEmpty()
                val toSend = if (hasOwn) people.drop(1) else people
                if (toSend.any { !it.validate(timeRequired = false) }) return@CtaButton
                busy = true; calcError = null
                scope.launch {
                    // Busy and error are passed as setters so calculatePair can update them from
                    // the coroutine.
                    calculatePair(onReport, api, hasOwn, own, toSend, { calcError = it }, { busy = it })
                }
            },
        )
    }
}
