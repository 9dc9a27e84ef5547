/*
 * Holds the editable state of a birth-data form as Compose state, so the UI recomposes when any
 * field changes. fill loads a saved Birth, validate checks the fields and sets the error message
 * and the field to mark, showServerError reports a server error through the same two fields, and
 * toJson builds the request body. toJson slices the digit strings, so it expects validate to have
 * passed first.
 */
package com.garvovia.app.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.garvovia.app.data.ApiError
import com.garvovia.app.data.Birth
import com.garvovia.app.data.City

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class BirthState {
    var name by mutableStateOf("")
    var dateDigits by mutableStateOf("")          // ddMMyyyy
    var timeDigits by mutableStateOf("")          // HHmm
    var timeUnknown by mutableStateOf(false)
    var city by mutableStateOf<City?>(null)
    var cityQuery by mutableStateOf("")
    /**
     * When true, the place is given as a UTC offset instead of a chosen city.
     */
    var manual by mutableStateOf(false)
    var offset by mutableStateOf("")
    var gender by mutableStateOf("")
    /** Whether the form shows the gender choice; BirthFields sets it. */
    var askGender by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var errorField by mutableStateOf<String?>(null)

    fun fill(b: Birth?) {
        if (b == null) return
        name = b.name
        dateDigits = b.birthDate.filter { it.isDigit() }
        timeUnknown = b.timeUnknown
        timeDigits = b.birthTime?.filter { it.isDigit() } ?: ""
        city = b.city
        cityQuery = b.city?.label ?: ""
        // Manual mode is restored only when there is no city but an offset was saved.
        manual = b.city == null && b.utcOffset != null
        offset = b.utcOffset?.let {
            val d = it.toDouble()
            // Drops a zero fraction: 3.0 becomes "3", while 5.5 stays "5.5".
            if (d % 1.0 == 0.0) d.toInt().toString() else d.toString()
        } ?: ""
        gender = b.gender ?: ""
    }

    /** Проверяет поля; при ошибке заполняет error и errorField — что отметить. */
    fun validate(requireName: Boolean = true): Boolean {
        // The first matching rule wins, so only one error shows at a time. For example, a blank
        // name with a bad date reports only the name.
        val e: Pair<String?, String?> = when {
            requireName && name.isBlank() -> "name" to "Напиши имя"
            dateDigits.length != 8 -> "date" to "Введи дату рождения в формате ДД.ММ.ГГГГ"
            !timeUnknown && timeDigits.length != 4 ->
                "time" to "Введи время рождения или отметь «Не знаю времени»"
            // A comma is accepted as the decimal separator, so "5,5" parses as 5.5.
            manual && offset.replace(',', '.').toDoubleOrNull() == null ->
                "place" to "Укажи смещение от UTC, например 3 или -5"
            // Text was typed, but no suggestion was picked.
            !manual && city == null && cityQuery.isNotBlank() ->
                "place" to "Выбери город из списка подсказок"
            !manual && city == null -> "place" to "Укажи город рождения"
            else -> null to null
        }
        error = e.second
        errorField = e.first
        // A pass clears both error and errorField.
        return e.second == null
    }

    fun showServerError(e: ApiError) {
        error = e.message
        errorField = e.field
    }

    fun toJson(): JsonObject = buildJsonObject {
        put("name", name.trim())
        val d = dateDigits
        // "01021990" becomes "01.02.1990". With fewer than 8 digits, substring throws.
        put("birthDate", "${d.substring(0, 2)}.${d.substring(2, 4)}.${d.substring(4)}")
        if (timeUnknown) {
            put("timeUnknown", true)
        } else {
            val t = timeDigits
            put("birthTime", "${t.substring(0, 2)}:${t.substring(2)}")
        }
        if (manual) {
            put("utcOffset", offset.replace(',', '.').toDouble())
        } else {
            // With no city, no place key is written.
            city?.let { put("cityId", it.id) }
        }
        if (gender.isNotEmpty()) put("gender", gender)
    }
}
