package com.garvovia.app.ui.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.garvovia.app.data.Me
import com.garvovia.app.garvovia
import com.garvovia.app.ui.components.BirthFields
import com.garvovia.app.ui.components.BirthState
import com.garvovia.app.ui.components.ChoiceChip
import com.garvovia.app.ui.components.CityPicker
import com.garvovia.app.ui.components.CtaButton
import com.garvovia.app.ui.components.ErrorText
import com.garvovia.app.ui.components.Panel
import com.garvovia.app.ui.theme.Type
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The solar-return form: its state, its layout and the submit action.

// ─── 1. СОЛЯР ─────────────────────────────────────────────────────────────────

@Composable
private fun SolarForm(me: Me, onReport: (String) -> Unit) {
    val ctx = LocalContext.current
    val app = ctx.garvovia
    val api = app.api
    val scope = rememberCoroutineScope()

    val birth = remember {
        BirthState().apply {
            fill(me.user?.birth)
            timeUnknown = false
        }
    }
    val place = remember { BirthState() }

    // The date is captured at first composition, so the year chips stay fixed across
    // recompositions.
    val today = remember { Calendar.getInstance() }
    val currentYear = today.get(Calendar.YEAR)
    // The default year is computed only once, from the prefilled date. Editing the birth fields
    // afterwards does not move it.
    var year by remember {
        mutableIntStateOf(
            run {
                val d = birth.dateDigits
                if (d.length < 4) currentYear
                else {
                    // Date digits are DDMM…; until this year's birthday the current solar year began last year.
                    val (month1, day) = d.substring(2, 4).toInt() - 1 to d.substring(0, 2).toInt()
                    // Birth month is shifted to 0-based to match Calendar.MONTH. A birthday
                    // falling today counts as already begun. Example: on 10 March with a 25
                    // December birthday, the default is last year.
                    val beforeThisVersionM = month1 < today.get(Calendar.MONTH) ||
                            (month1 == today.get(Calendar.MONTH) && day <= today.get(Calendar.DAY_OF_MONTH))
                    if (beforeThisVersionM) currentYear else currentYear - 1
                }
            }
        )
    }
    var loading by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // The three chips always include the default year, since that is the current or previous year.
    val choices = listOf(currentYear - 1, currentYear, currentYear + 1)

    Panel {
        Text(
            "Соляр — карта года от дня рождения до следующего: Солнце возвращается в тот же градус, что при рождении. Нужны точное время и город рождения.",
            style = Type.small
        )
        Spacer(Modifier.height(10.dp))
        BirthFields(birth)

        Text("Какой год", style = Type.label)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            choices.forEach { y ->
                ChoiceChip(
                    y.toString(),
                    year == y,
                    { year = y })
            }
        }
        Text(
            "Год с дня рождения в $year году",
            style = Type.small,
            modifier = Modifier.padding(top = 6.dp, bottom = 10.dp)
        )
        CityPicker(
            bs = place,
            hint = "Если не знаешь — оставь пустым: возьмём город рождения.",
            placeholder = "Где встретишь этот день рождения"
        )

        ErrorText(err)

        val run = {
            err = null
            if (birth.validate(withTime = false)) {
                when {
                    // The birth city is required even when a separate place is chosen.
                    birth.city == null -> err = "Для соляра нужен город рождения из списка: по нему считаются дома."
                    // Typed text without a picked suggestion is rejected rather than falling back.
                    // Only a blank query uses the birth city.
                    place.cityQuery.isNotBlank() && place.city == null -> err = "Выбери из списка подсказок город, где встретишь день рождения"
                    else -> {
                        loading = true
                        scope.launch {
                            try {
                                // An empty place falls back to the birth city.
                                val where = if (place.city != null) place else birth
                                // The date is sent as YYYYMMDD, so 5 July 1990 becomes 19900705.
                                // An unknown hour goes as noon (12.0). Age counts from the birth
                                // year, e.g. 2024 − 1990 = 34.
                                val r = withContext(Dispatchers.IO) {
                                    api.solar(
                                        day = birth.year * 10000 + birth.month * 100 + birth.day,
                                        hh = birth.hour ?: 12.0,
                                        lat = where.lat!!,
                                        lon = where.lon!!,
                                        age = year - birth.year,
                                        cityId = where.city?.id
                                    )
                                }
                                onReport(r.text)
                            } catch (x: Throwable) {
                                err = x.toUserMessage()
                            } finally {
                                // The spinner is cleared on both success and error.
                                loading = false
                            }
                        }
                    }
                }
            }
        }
        CtaButton("Построить соляр", run, busy = loading)
    }
}
