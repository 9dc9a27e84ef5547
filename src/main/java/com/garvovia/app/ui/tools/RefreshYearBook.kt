/*
 * Fetches a year book again by its id and replaces the shown view only when both the request and
 * the decoding succeed.
 */
package com.garvovia.app.ui.tools

import androidx.compose.runtime.MutableState

import com.garvovia.app.data.Api
import com.garvovia.app.data.YearBookView

/**
 * Re-fetches a year book by its id, keeping the current view if the request fails.
 */
internal suspend fun refreshYearBook(
    api: Api,
    yearBook: YearBookView,
    viewState: MutableState<YearBookView?>,
) {
    val refreshed = runCatching {
        val json = api.get("/api/matrix/year-book/${yearBook.id}")
        api.decode(YearBookView.serializer(), json)
    }.getOrNull()
    // Any failure yields null, so whatever the state holds at this moment is kept.
    viewState.value = refreshed ?: viewState.value
}
