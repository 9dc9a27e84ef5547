/*
 * Draws one of two numerology input forms inside a column, depending on the `pair` flag, and
 * starts a request when its button is pressed. When the flag is false, a single form collects a
 * birth date, a full name and a gender, and its button goes through `pairRequest`. When the flag
 * is true, a comparison form collects two dates and two names, and its button goes through
 * `compareRequest`. All input lives in the `MutableState` fields passed in, so text typed by the
 * user and the `busy` and `error` flags are shared with whoever built this object. Each input
 * handler and each button action is stored in the composer's slot table, so the same lambda
 * instance is reused on every recomposition.
 */
package com.garvovia.app.ui.tools

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.input.KeyboardType
import com.garvovia.app.data.Api
import com.garvovia.app.ui.components.CtaButton
import com.garvovia.app.ui.components.ErrorText
import com.garvovia.app.ui.components.Field
import com.garvovia.app.ui.components.GenderChoice
import kotlinx.coroutines.CoroutineScope

/**
 * Every constructor argument is an externally owned state holder or dependency; this class only
 * reads and writes them during composition and from the callbacks it stores.
 */
internal class PanelContent(
    private val scope: CoroutineScope,
    private val onReport: (String) -> Unit,
    private val api: Api,
    private val pair: MutableState<Boolean>,
    private val date: MutableState<String>,
    private val error: MutableState<String?>,
    private val name: MutableState<String>,
    private val gender: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val date1: MutableState<String>,
    private val name1: MutableState<String>,
    private val date2: MutableState<String>,
    private val name2: MutableState<String>,
) : Function3<ColumnScope, Composer, Int, Unit> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(panelScope: ColumnScope, composer: Composer, dirty: Int) {
        // When the dirty bits masked by 17 equal 16 and the composer reports it is skipping, the
        // whole group is left as it was. In that case no field, callback or trace event is touched
        // for this pass.
        if ((dirty and 17) == 16) {
            if (composer.skipping) {
                composer.skipToGroupEnd()
                return
            }
        }
        // The trace section is opened only while tracing is active, and it is paired with the
        // check at the end of the method so that start and end always match.
        if (isTraceInProgress()) {
            traceEventStart(
                687307685,
                dirty,
                -1,
                "com.garvovia.app.ui.tools.NumerologyHome.<anonymous>.<anonymous> (NumerologyScreen.kt:126)"
            )
        }
        // Each branch is wrapped in its own replace group with a distinct key. Flipping `pair`
        // therefore swaps the slot contents, and remembered callbacks from one form are never read
        // back by the other.
        if (!pair.value) {
            composer.startReplaceGroup(-1472473178)
            // Callbacks are remembered so they survive recomposition
            composer.startReplaceGroup(-1294424365)
            // This handler is remembered with no keys, so it is built on the first composition and
            // then returned unchanged for as long as this group stays in the slot table.
            var onDateChange = composer.rememberedValue()
            if (onDateChange === Composer.Empty) {
                // Only digits are kept, and at most eight of them, so the mask fills the dots; for
                // example "12.03.1990x5" becomes "12031990". Editing a date also clears any shown
                // error.
                onDateChange = { value: String ->
                    date.value = value.filter { it.isDigit() }.take(8)
                    error.value = null
                }
                composer.updateRememberedValue(onDateChange)
            }
            composer.endReplaceGroup()
            Field(
                "Дата рождения",
                date.value,
                onDateChange as (String) -> Unit,
                null,
                "ДД.ММ.ГГГГ",
                null,
                null,
                false,
                KeyboardType.Number,
                false,
                false,
                "##.##.####",
                composer,
                100688262,
                48,
                1768
            )
            composer.startReplaceGroup(-1294418000)
            var onNameChange = composer.rememberedValue()
            if (onNameChange === Composer.Empty) {
                // The name is cut to its first 40 characters. Unlike a date edit, this handler
                // leaves `error` untouched.
                onNameChange = { value: String ->
                    name.value = value.take(40)
                }
                composer.updateRememberedValue(onNameChange)
            }
            composer.endReplaceGroup()
            Field(
                "Полное имя — для чисел имени",
                name.value,
                onNameChange as (String) -> Unit,
                null,
                "Например: Анна Сергеевна Иванова",
                null,
                null,
                false,
                0,
                false,
                false,
                null,
                composer,
                24966,
                0,
                4072
            )
            composer.startReplaceGroup(-1294414455)
            var onGenderChange = composer.rememberedValue()
            // The chosen gender value is stored as given; this handler does not clear `error`, so
            // an earlier "Укажи пол" message stays until a date is edited or another request runs.
            if (onGenderChange === Composer.Empty) {
                onGenderChange = { value: String ->
                    gender.value = value
                }
                composer.updateRememberedValue(onGenderChange)
            }
            composer.endReplaceGroup()
            GenderChoice(
                gender.value,
                onGenderChange as (String) -> Unit,
                composer,
                48
            )
            // Reading `error.value` here subscribes this composition to it, so setting or clearing
            // the message redraws the text.
            ErrorText(error.value, null, composer, 0, 2)
            composer.startReplaceGroup(-1294411295)
            // The button action is rebuilt when `scope`, `onReport` or `api` changes identity,
            // because the stored lambda captures them. All three checks are evaluated every time
            // so the composer records the current values.
            var changed = composer.changedInstance(scope)
            val invalid = changed or composer.changed(onReport) or composer.changedInstance(api)
            val genderState = gender
            val errorState = error
            val dateState = date
            val nameState = name
            val busyState = busy
            var rememberedValue = composer.rememberedValue()
            // The state holders are captured as locals; the lambda reads their `.value` only when
            // pressed, so it always sees the latest input without needing to be rebuilt.
            if (invalid || rememberedValue === Composer.Empty) {
                // An empty gender string blocks the request and sets "Укажи пол" as the error
                // instead. Only a non-empty gender lets the date, name and gender reach
                // `pairRequest` and `runRequest`.
                rememberedValue = { ->
                    if (genderState.value.length == 0) {
                        errorState.value = "Укажи пол"
                    } else {
                        runRequest(
                            scope,
                            busyState,
                            errorState,
                            onReport,
                            pairRequest(
                                api,
                                dateState,
                                nameState,
                                genderState
                            )
                        )
                    }
                }
                composer.updateRememberedValue(rememberedValue)
            }
            composer.endReplaceGroup()
            // `busy.value` is read during composition and passed to the button, so every change of
            // `busy` recomposes it.
            CtaButton(
                "Рассчитать",
                rememberedValue as Function0<Unit>,
                null,
                false,
                busy.value,
                composer,
                6,
                12
            )
            composer.endReplaceGroup()
        } else {
            // The comparison form repeats the single-form pattern for two people, with a separate
            // remembered handler per field.
            composer.startReplaceGroup(-1471665752)
            composer.startReplaceGroup(-1294398252)
            var onDate1Change = composer.rememberedValue()
            if (onDate1Change === Composer.Empty) {
                // Like the single date handler, this keeps at most eight digits and clears
                // `error`; it writes to `date1` only.
                onDate1Change = { value: String ->
                    date1.value = value.filter { it.isDigit() }.take(8)
                    error.value = null
                }
                composer.updateRememberedValue(onDate1Change)
            }
            composer.endReplaceGroup()
            Field(
                "Первая дата рождения",
                date1.value,
                onDate1Change as (String) -> Unit,
                null,
                "ДД.ММ.ГГГГ",
                null,
                null,
                false,
                KeyboardType.Number,
                false,
                false,
                "##.##.####",
                composer,
                100688262,
                48,
                1768
            )
            composer.startReplaceGroup(-1294392623)
            var onName1Change = composer.rememberedValue()
            if (onName1Change === Composer.Empty) {
                onName1Change = { value: String ->
                    name1.value = value.take(40)
                }
                composer.updateRememberedValue(onName1Change)
            }
            composer.endReplaceGroup()
            // Both name fields in this form share the label "Имя" and have no placeholder; what
            // tells them apart is their position after their own date field.
            Field(
                "Имя",
                name1.value,
                onName1Change as (String) -> Unit,
                null,
                null,
                null,
                null,
                false,
                0,
                false,
                false,
                null,
                composer,
                390,
                0,
                4088
            )
            // `date2` is captured here, ahead of the other locals, for use by the compare action
            // further down.
            val date2State = date2
            composer.startReplaceGroup(-1294390092)
            var onDate2Change = composer.rememberedValue()
            if (onDate2Change === Composer.Empty) {
                onDate2Change = { value: String ->
                    date2.value = value.filter { it.isDigit() }.take(8)
                    error.value = null
                }
                composer.updateRememberedValue(onDate2Change)
            }
            composer.endReplaceGroup()
            Field(
                "Вторая дата рождения",
                date2.value,
                onDate2Change as (String) -> Unit,
                null,
                "ДД.ММ.ГГГГ",
                null,
                null,
                false,
                KeyboardType.Number,
                false,
                false,
                "##.##.####",
                composer,
                100688262,
                48,
                1768
            )
            composer.startReplaceGroup(-1294384463)
            var onName2Change = composer.rememberedValue()
            if (onName2Change === Composer.Empty) {
                onName2Change = { value: String ->
                    name2.value = value.take(40)
                }
                composer.updateRememberedValue(onName2Change)
            }
            composer.endReplaceGroup()
            Field(
                "Имя",
                name2.value,
                onName2Change as (String) -> Unit,
                null,
                null,
                null,
                null,
                false,
                0,
                false,
                false,
                null,
                composer,
                390,
                0,
                4088
            )
            ErrorText(error.value, null, composer, 0, 2)
            composer.startReplaceGroup(-1294380754)
            var changed2 = composer.changedInstance(scope)
            // The compare action depends on the same three identities as the single-form action,
            // so changing any of them replaces the stored lambda.
            val invalid2 = changed2 or composer.changed(onReport) or composer.changedInstance(api)
            val apiState = api
            val date1State = date1
            val nameState1 = name1
            val nameState2 = name2
            val busyState = busy
            val errorState = error
            var rememberedValue2 = composer.rememberedValue()
            if (invalid2 || rememberedValue2 === Composer.Empty) {
                // Unlike the single form, no field is checked before the request. Both dates and
                // both names go straight to `compareRequest`, even if they are empty.
                rememberedValue2 = {
                    runRequest(
                        scope,
                        busyState,
                        errorState,
                        onReport,
                        compareRequest(
                            apiState,
                            date1State,
                            date2State,
                            nameState1,
                            nameState2
                        )
                    )
                }
                composer.updateRememberedValue(rememberedValue2)
            }
            composer.endReplaceGroup()
            CtaButton(
                "Сравнить квадраты",
                rememberedValue2 as Function0<Unit>,
                null,
                false,
                busy.value,
                composer,
                6,
                12
            )
            composer.endReplaceGroup()
        }
        // This closes the trace section that was opened when tracing was active; if tracing was
        // off, nothing was opened and nothing is closed.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
