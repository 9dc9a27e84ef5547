/*
 * Builds the shared birth-data form and its city search on top of a shared BirthState that the
 * caller owns. Every input writes straight into that state and clears the pending error, and
 * validation happens elsewhere: it sets errorField and error, which the form then routes to the
 * matching field. The birthplace is either a city picked from server search results or a manually
 * typed UTC offset, and the manual flag decides which one is shown. CityPicker debounces the
 * query, searches, and on selection writes both city and cityQuery back into the state.
 */
package com.garvovia.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.CitiesAnswer
import com.garvovia.app.data.City
import com.garvovia.app.garvovia
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import java.net.URLEncoder
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Общая форма рождения: поля ввода и выбор города.

/** Поля рождения: имя, дата, время, место и пол. */
@Composable
fun BirthFields(
    state: BirthState,
    nameHint: String? = null,
    nameLabel: String = "Имя",
    showTimeUnknown: Boolean = true,
    noTimeLabel: String = "Не знаю времени рождения",
    timeHint: String? = null,
    cityHint: String? = null,
    askGender: Boolean = true,
    compact: Boolean = false
) {
    // Shows the state's error only under the field whose key matches errorField, so one error
    // message never appears on several fields at once.
    val errorFor = remember(state) {
        { field: String -> if (state.errorField == field) state.error else null }
    }
    val context = LocalContext.current

    // Пол подставляем из профиля, если он ещё не указан.
    val me = context.garvovia.session.me.value
    // Written into the state on every recomposition so that whoever validates the state knows
    // whether gender is expected.
    state.askGender = askGender
    if (askGender) {
        // Runs once while the form stays in composition and fills gender from the signed-in
        // profile only if it is still empty, so a choice already made is never overwritten; with
        // no profile it stays empty.
        LaunchedEffect(Unit) { if (state.gender.isEmpty()) state.gender = me?.user?.gender ?: "" }
    }

    val setName = remember(state) {
        { value: String ->
            state.name = value
            // Any edit clears the current error, so a message disappears as soon as the user
            // starts correcting input.
            state.error = null
        }
    }
    val setDate = remember(state) {
        { newValue: String ->
            state.dateDigits = newValue.filter { it.isDigit() }.take(8)
            state.error = null
        }
    }
    val setTime = remember(state) {
        { newValue: String ->
            state.timeDigits = newValue.filter { it.isDigit() }.take(4)
            state.error = null
        }
    }
    val setOffset = remember(state) {
        { newValue: String ->
            state.offset = newValue.take(6)
            state.error = null
        }
    }
    val setGender = remember(state) {
        { value: String ->
            state.gender = value
            // Picking a gender clears only a gender error and leaves errors on other fields in
            // place.
            if (state.errorField == "gender") state.error = null
        }
    }
    val setTimeUnknown = remember(state) {
        { checked: Boolean ->
            state.timeUnknown = checked
            state.error = null
        }
    }
    val switchToCity = remember(state) {
        {
            state.manual = false
            state.error = null
        }
    }
    val switchToManual = remember(state) {
        {
            state.manual = true
            state.error = null
        }
    }

    // Field builders are shared by both layouts, so the compact and stacked forms stay identical
    // apart from arrangement.
    val nameField: @Composable (Modifier) -> Unit = { modifier ->
        Field(
            nameLabel, state.name,
            setName,
            modifier, hint = nameHint, error = errorFor("name")
        )
    }
    val dateField: @Composable (Modifier) -> Unit = { modifier ->
        Field(
            "Дата рождения", state.dateDigits, setDate, modifier, "ДД.ММ.ГГГГ",
            error = errorFor("date"), keyboard = KeyboardType.Number, mask = "##.##.####"
        )
    }
    val timeField: @Composable (Modifier) -> Unit = { modifier ->
        Field(
            "Время рождения", state.timeDigits, setTime, modifier, "ЧЧ:ММ",
            hint = timeHint, error = errorFor("time"), keyboard = KeyboardType.Number,
            enabled = !state.timeUnknown, mask = "##:##"
        )
    }

    // In compact mode the time field stays visible but is disabled when the time is unknown, which
    // keeps the two-column row balanced; the stacked layout hides it instead.
    if (compact) {
        // Имя и пол — в ряд; дата и время — в ряд.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            nameField(Modifier.weight(1f))
            if (askGender) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top
                ) {
                    // Wrapped in a weighted Column so the gender label and chips take the second
                    // half of the row beside the name field.
                    GenderChoice(value = state.gender, onChange = setGender)
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            dateField(Modifier.weight(1f))
            timeField(Modifier.weight(1f))
        }
    } else {
        nameField(Modifier)
        dateField(Modifier)
        if (!state.timeUnknown) timeField(Modifier)
    }

    if (showTimeUnknown) {
        CheckLine(checked = state.timeUnknown, onChange = setTimeUnknown) {
            Text(text = noTimeLabel, style = Type.small)
        }
    }

    // Место рождения: либо город из справочника, либо своё смещение от UTC —
    // для места, которого нет в списке
    if (state.manual) {
        // Manual mode replaces the city search, and a place error lands on this field instead of
        // the picker.
        Field(
            "Смещение от UTC в момент рождения",
            state.offset,
            setOffset,
            keyboard = KeyboardType.Text, placeholder = "например, 3", error = errorFor("place")
        )
        GhostPill("Взять часовой пояс города", onClick = switchToCity, modifier = Modifier.padding(bottom = 12.dp))
    } else {
        CityPicker(state, errorFor("place"), cityHint)
        GhostPill("Нет города в списке — указать смещение от\u00A0UTC", onClick = switchToManual, modifier = Modifier.padding(bottom = 12.dp))
    }
    if (askGender && !compact) GenderChoice(value = state.gender, onChange = setGender)
    // Shows a general error line for errors tied to no field of their own, such as gender, or with
    // no errorField at all; errors on the four named fields already appear under those fields.
    if (state.errorField !in setOf("name", "date", "time", "place")) ErrorText(state.error)
}

@Composable
fun GenderChoice(value: String, onChange: (String) -> Unit) {
    Text(
        text = "Пол",
        style = Type.small,
        modifier = Modifier.padding(bottom = 6.dp)
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Gender is stored as "m" or "f"; both chips have weight 1 and so get equal widths.
        ChoiceChip("Мужской", value == "m", { onChange("m") }, modifier = Modifier.weight(1f))
        ChoiceChip("Женский", value == "f", { onChange("f") }, modifier = Modifier.weight(1f))
    }
}

/** Обязательный выбор пола поверх приложения: закрыть нельзя, только выбрать и сохранить. */
@Composable
fun GenderDialog() {
    val app = LocalContext.current.garvovia
    val scope = rememberCoroutineScope()
    var gender by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = {},
        title = { Text("Укажи пол", style = Type.h2) },
        text = {
            Column {
                Text("Он нужен, чтобы разборы говорили о тебе точно.", style = Type.body, modifier = Modifier.padding(bottom = 12.dp))
                GenderChoice(gender) { gender = it; error = null }
                ErrorText(error)
            }
        },
        confirmButton = {
            CtaButton("Сохранить", {
                if (gender.isEmpty()) { error = "Укажи пол"; return@CtaButton }
                busy = true
                scope.launch {
                    try {
                        app.api.post("/api/me/gender", buildJsonObject { put("gender", gender) })
                        app.session.refresh()
                    } catch (e: ApiError) {
                        error = e.message
                    } finally {
                        busy = false
                    }
                }
            }, busy = busy)
        },
        containerColor = Palette.sheet,
    )
}

/** Поиск города по справочнику с выбором из найденных. */
@Composable
fun CityPicker(
    state: BirthState,
    error: String?,
    hint: String?,
    label: String = "Город рождения"
) {
    val context = LocalContext.current
    val api = context.garvovia.api
    // Search results live only in this composable and not in BirthState, so they are lost when the
    // picker leaves composition.
    val found = remember { mutableStateListOf<City>() }
    var tooFew by remember { mutableStateOf(false) }

    // Each change of query or selection cancels the running search, including its delay, and
    // starts a new one, so only the last pause of 300 ms actually reaches the server.
    LaunchedEffect(state.cityQuery, state.city) {
        // Old results are cleared first, so a stale list never stays on screen while the next
        // query waits or after a city is chosen.
        found.clear()
        tooFew = false
        val query = state.cityQuery.trim()
        if (state.city != null) return@LaunchedEffect // уже выбран — не ищем
        // Checked after trimming, so " a " counts as a single character and triggers no request.
        if (query.length < 2) return@LaunchedEffect
        delay(300) // не дёргаем сервер на каждую букву
        try {
            val encoded = URLEncoder.encode(query, "UTF-8")
            val cities = api.decode(CitiesAnswer.serializer(), api.get("/api/geo/search?q=$encoded")).cities
            found.addAll(cities.take(8))
            // The not-found message appears only when the server really returns an empty list; an
            // ApiError just leaves the list empty with no message.
            tooFew = cities.isEmpty()
        } catch (_: ApiError) {
            tooFew = false
        }
    }

    Field(
        label,
        state.cityQuery,
        remember(state) {
            { value: String ->
                state.cityQuery = value
                // Any edit of the text drops the chosen city, so a typed name without a fresh pick
                // never counts as a selection.
                state.city = null
                state.error = null
            }
        },
        placeholder = "Начни вводить город",
        hint = hint,
        error = error ?: (if (tooFew) "Такого города нет в справочнике. Попробуй другое написание или укажи смещение от UTC." else null)
    )
    if (found.isNotEmpty()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Palette.panel2)
                .border(1.dp, Palette.line, RoundedCornerShape(12.dp))
        ) {
            found.forEachIndexed { index, city ->
                if (index > 0) HorizontalDivider(color = Palette.line)
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = remember(state, city) {
                            {
                                state.city = city
                                // Setting the query to the city label restarts the search effect,
                                // but because city is now set the effect only clears the list and
                                // returns, which closes the dropdown.
                                state.cityQuery = city.label
                                state.error = null
                            }
                        })
                        .padding(horizontal = 14.dp, vertical = 10.dp)
                ) {
                    Text(text = city.name, style = Type.bodyInk)
                    // Drops empty parts and any that repeat the city name: for name Moscow, region
                    // Moscow and country Russia the line reads just "Russia".
                    val details = listOf(city.region, city.country)
                        .filter { it.isNotBlank() && it != city.name }
                        .distinct()
                        .joinToString(", ")
                    Text(text = details, style = Type.small)
                }
            }
        }
    }
}
