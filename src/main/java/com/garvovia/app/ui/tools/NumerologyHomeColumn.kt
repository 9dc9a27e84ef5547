/*
 * Renders one of two numerology input forms inside a column and sends the entered values to the
 * api in a coroutine. The rendered report text is passed to onReport. Every value lives in a
 * MutableState supplied at construction, so typing writes to those states and the next
 * recomposition reads them back into the fields. pairState picks the form: the single form builds
 * a PersonalYearRequest from date, name and gender, and the pair form builds a
 * CompatibilityRequest from two dates and two names. errorState and busyState are shared by both
 * forms, so a message or busy flag set in one form is still shown after switching to the other.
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
import kotlinx.coroutines.launch

/**
 * Panel content of the numerology screen: a single-person form, or a two-person form when [pairState] is set.
 * Input handlers are kept in the composer's remembered slots so they survive recomposition.
 */
internal class NumerologyHomeColumn(
    private val scope: CoroutineScope,
    private val onReport: (String) -> Unit,
    private val api: Api,
    private val pairState: MutableState<Boolean>,
    private val dateState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val nameState: MutableState<String>,
    private val genderState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val date1State: MutableState<String>,
    private val name1State: MutableState<String>,
    private val date2State: MutableState<String>,
    private val name2State: MutableState<String>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * Runs as the column's content each time it composes. Each text handler is stored in its own
     * remembered slot and is created only on the first composition of that slot. The two submit
     * actions are rebuilt whenever scope, onReport or api differ from the values recorded on the
     * previous pass.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        columnScope: ColumnScope,
        composer: Composer,
        changed: Int,
    ) {
        // When the changed mask, masked with 17, equals 16 and the composer reports that it may
        // skip, the body is not re-run and the previously emitted content is kept.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // The trace start and trace end are guarded by the same check, so no event is opened
            // when tracing is off.
            if (isTraceInProgress()) {
                traceEventStart(
                    687307685,
                    changed,
                    -1,
                    "com.garvovia.app.ui.tools.NumerologyHome.<anonymous>.<anonymous> (NumerologyScreen.kt:125)",
                )
            }

            // The two branches open replace groups with different keys. Toggling pairState
            // therefore discards the other branch's remembered handlers, and they are created anew
            // when that branch returns.
            if (!pairState.value) {
                composer.startReplaceGroup(-1472547516)
                val date = dateState.value
                composer.startReplaceGroup(-1294426637)
                // rememberedValue returns Composer.Empty on the first pass for this slot. Later
                // passes return the stored lambda, so Field receives the same handler instance
                // each time.
                var onDateChange = composer.rememberedValue()
                if (onDateChange === Composer.Empty) {
                    // Keeps only digits, and at most eight of them: "12.03.1990" becomes
                    // "12031990" and "1a2b" becomes "12". The dots come only from the "##.##.####"
                    // mask given to Field. Editing a date also clears any shown error.
                    onDateChange = { v: String ->
                        dateState.value = v.filter(Char::isDigit).take(8)
                        errorState.value = null
                    }
                    composer.updateRememberedValue(onDateChange)
                }
                composer.endReplaceGroup()
                Field(
                    "Дата рождения",
                    date,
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
                    1768,
                )
                // Names are cut to 40 characters. Unlike the date handlers, editing a name leaves
                // errorState untouched.
                val name = nameState.value
                composer.startReplaceGroup(-1294420272)
                var onNameChange = composer.rememberedValue()
                if (onNameChange === Composer.Empty) {
                    onNameChange = { v: String -> nameState.value = v.take(40) }
                    composer.updateRememberedValue(onNameChange)
                }
                composer.endReplaceGroup()
                Field(
                    "Полное имя — для чисел имени",
                    name,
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
                    4072,
                )
                // Gender is stored exactly as GenderChoice reports it, with no filtering.
                val gender = genderState.value
                composer.startReplaceGroup(-1294416727)
                var onGenderChange = composer.rememberedValue()
                if (onGenderChange === Composer.Empty) {
                    onGenderChange = { v: String -> genderState.value = v }
                    composer.updateRememberedValue(onGenderChange)
                }
                composer.endReplaceGroup()
                GenderChoice(gender, onGenderChange as (String) -> Unit, composer, 48)
                // errorState is null until a request fails. Date edits and the start of each
                // request reset it to null.
                ErrorText(errorState.value, null, composer, 0, 2)
                composer.startReplaceGroup(-1294413693)
                // Using or instead of || evaluates all three comparisons. Each one records its
                // current value for the next pass, even when an earlier one already reported a
                // change.
                val calculateInvalid =
                    composer.changedInstance(scope) or composer.changed(onReport) or composer.changedInstance(api)
                var onCalculate = composer.rememberedValue()
                // The action is rebuilt on first composition or when any checked dependency
                // changed. The state objects are not checked, because the lambda reads their
                // current values only when it runs.
                if (calculateInvalid || onCalculate === Composer.Empty) {
                    // Each tap launches a new coroutine in scope. The request uses the state
                    // values at the moment of the tap, not those seen during composition.
                    val calculate: () -> Unit = {
                        scope.launch calculateAction@{
                            val gender = genderState.value
                            busyState.value = true
                            errorState.value = null
                            // Any Exception from api.report becomes the error text via apiMessage,
                            // clears busy and returns from the launched block. As a result,
                            // onReport is called only after a successful response.
                            val report =
                                try {
                                    // The date is sent as the raw digit string of up to eight
                                    // characters, not in the masked dotted form. No length or
                                    // validity check happens before the call.
                                    api.report(PersonalYearRequest(date = dateState.value, name = nameState.value, gender = gender))
                                } catch (exception: Exception) {
                                    errorState.value = exception.apiMessage()
                                    busyState.value = false
                                    return@calculateAction
                                }
                            // busy is cleared before onReport, so the flag is already false when
                            // the report text is handed on.
                            busyState.value = false
                            onReport(renderPersonalYear(report))
                        }
                    }
                    onCalculate = calculate
                    composer.updateRememberedValue(onCalculate)
                }
                composer.endReplaceGroup()
                // busyState.value is read on every composition, so the button follows the flag as
                // the coroutine sets and clears it.
                CtaButton(
                    "Рассчитать",
                    onCalculate as () -> Unit,
                    null,
                    false,
                    busyState.value,
                    composer,
                    6,
                    12,
                )
                // Closes the single-form replace group opened at the start of this branch.
                composer.endReplaceGroup()
            } else {
                // The pair form applies the same input rules to two date and name pairs but has no
                // gender choice.
                composer.startReplaceGroup(-1471861176)
                val date1 = date1State.value
                composer.startReplaceGroup(-1294404556)
                var onDate1Change = composer.rememberedValue()
                if (onDate1Change === Composer.Empty) {
                    // Uses the same digit filter as the single date field, so "01/02/2003" becomes
                    // "01022003". It also clears errorState.
                    onDate1Change = { v: String ->
                        date1State.value = v.filter(Char::isDigit).take(8)
                        errorState.value = null
                    }
                    composer.updateRememberedValue(onDate1Change)
                }
                composer.endReplaceGroup()
                Field(
                    "Первая дата рождения",
                    date1,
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
                    1768,
                )
                val name1 = name1State.value
                composer.startReplaceGroup(-1294398927)
                var onName1Change = composer.rememberedValue()
                if (onName1Change === Composer.Empty) {
                    // Each name handler writes only its own state and caps the text at 40
                    // characters.
                    onName1Change = { v: String -> name1State.value = v.take(40) }
                    composer.updateRememberedValue(onName1Change)
                }
                composer.endReplaceGroup()
                Field(
                    "Имя",
                    name1,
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
                    4088,
                )
                val date2 = date2State.value
                composer.startReplaceGroup(-1294396396)
                var onDate2Change = composer.rememberedValue()
                if (onDate2Change === Composer.Empty) {
                    onDate2Change = { v: String ->
                        date2State.value = v.filter(Char::isDigit).take(8)
                        errorState.value = null
                    }
                    composer.updateRememberedValue(onDate2Change)
                }
                composer.endReplaceGroup()
                Field(
                    "Вторая дата рождения",
                    date2,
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
                    1768,
                )
                val name2 = name2State.value
                composer.startReplaceGroup(-1294390767)
                var onName2Change = composer.rememberedValue()
                if (onName2Change === Composer.Empty) {
                    onName2Change = { v: String -> name2State.value = v.take(40) }
                    composer.updateRememberedValue(onName2Change)
                }
                composer.endReplaceGroup()
                Field(
                    "Имя",
                    name2,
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
                    4088,
                )
                // A single ErrorText below all four fields shows the shared errorState.
                ErrorText(errorState.value, null, composer, 0, 2)
                composer.startReplaceGroup(-1294387058)
                // Evaluates all three comparisons as the calculate action does, keeping each
                // recorded value current.
                val compareInvalid =
                    composer.changedInstance(scope) or composer.changed(onReport) or composer.changedInstance(api)
                var onCompare = composer.rememberedValue()
                if (compareInvalid || onCompare === Composer.Empty) {
                    // Sends both dates and both names in one CompatibilityRequest. The first
                    // inputs map to the A fields and the second inputs to the B fields.
                    val compare: () -> Unit = {
                        scope.launch compareAction@{
                            busyState.value = true
                            errorState.value = null
                            val report =
                                try {
                                    api.report(
                                        CompatibilityRequest(
                                            dateA = date1State.value,
                                            dateB = date2State.value,
                                            nameA = name1State.value,
                                            nameB = name2State.value,
                                        ),
                                    )
                                } catch (exception: Exception) {
                                    // Failure handling matches the calculate action: the message
                                    // is set, busy is cleared and onReport is skipped.
                                    errorState.value = exception.apiMessage()
                                    busyState.value = false
                                    return@compareAction
                                }
                            busyState.value = false
                            // renderCompatibility turns the report into text before it is passed
                            // to onReport.
                            onReport(renderCompatibility(report))
                        }
                    }
                    onCompare = compare
                    composer.updateRememberedValue(onCompare)
                }
                composer.endReplaceGroup()
                // This button uses the same busyState as the single form's button, so a request
                // started in either form marks both as busy.
                CtaButton(
                    "Сравнить квадраты",
                    onCompare as () -> Unit,
                    null,
                    false,
                    busyState.value,
                    composer,
                    6,
                    12,
                )
                composer.endReplaceGroup()
            }
            // Closes the trace section opened before the branch.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
