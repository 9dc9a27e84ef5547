/*
 * Keeps one open flag per key in a Compose snapshot map, so composables reading an entry recompose
 * when it changes.
 */
package com.garvovia.app.ui.components

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

/** In-memory open/closed state of the spoilers; it resets when the app process ends. */
object OpenSpoilers {
    val map: SnapshotStateMap<String, Boolean> = mutableStateMapOf<String, Boolean>()
}
