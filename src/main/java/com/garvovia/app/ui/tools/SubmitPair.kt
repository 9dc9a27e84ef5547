/*
 * Posts a pair request built from form state, decodes the reply as a MatrixReport and passes its
 * id to onReport; an ApiError message goes to errorState, and busyState is cleared on every exit.
 */
package com.garvovia.app.ui.tools

import androidx.compose.runtime.MutableState

import com.garvovia.app.data.Api
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.MatrixReport

import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

private suspend fun submitPair(
    api: Api,
    ownState: MutableState<String?>,
    date1State: MutableState<String>,
    date2State: MutableState<String>,
    name1State: MutableState<String>,
    name2State: MutableState<String>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    onReport: (String, Boolean) -> Unit,
) {
    // Values are read once, before any network call.
    val own = ownState.value
    val date1 = date1State.value
    val date2 = date2State.value
    val name1 = name1State.value
    val name2 = name2State.value
    try {
        val body = buildJsonObject {
            if (own != null) put("calculationId", own)
            // Both arrays keep two slots; with own set, the first is an empty string, so own "x"
            // gives names ["", name2].
            putJsonArray("birthDates") { add(if (own != null) "" else dotted(date1)); add(dotted(date2)) }
            putJsonArray("names") { add(if (own == null) name1.trim() else ""); add(name2.trim()) }
        }
        val text = api.post("/api/matrix/pair", body)
        val report = api.decode(MatrixReport.serializer(), text)
        onReport(report.id, true)
    } catch (e: ApiError) {
        // Only ApiError is caught; others propagate after finally runs.
        errorState.value = e.message
    } finally {
        busyState.value = false
    }
}
