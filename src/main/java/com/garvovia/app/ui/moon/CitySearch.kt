/*
 * Clears found, then, for a query of at least two characters after trimming, fetches matching
 * cities and appends each as its id with a comma-joined label; an ApiError ends the search
 * quietly.
 */
package com.garvovia.app.ui.moon

import android.net.Uri
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.garvovia.app.data.Api
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject

/** Looks up cities by name via /api/geo/search and fills [found] with (id, "name, region, country"). */
suspend fun searchCities(found: SnapshotStateList<Pair<Int, String>>, q: String, api: Api) {
    found.clear()
    // Clearing first means a short query such as " a" still wipes old results.
    if (q.trim().length < 2) return
    try {
        val data = api.get("/api/geo/search?q=" + Uri.encode(q.trim()))
        (data["cities"] as? JsonArray)?.forEach { c ->
            val o = c.jsonObject
            // A missing or non-numeric id skips only this city.
            val id = str(o, "id")?.toIntOrNull() ?: return@forEach
            // listOfNotNull drops absent parts, so a city without region reads "name, country".
            val name = listOfNotNull(str(o, "name"), str(o, "region"), str(o, "country"))
                .joinToString(", ")
            found.add(id to name)
        }
    } catch (e: ApiError) {
    }
}
