/*
 * Requires id and title when decoding; a missing icon becomes an empty string and missing tracks
 * an empty list.
 */
package com.garvovia.app.sleep

import kotlinx.serialization.Serializable

@Serializable
data class SleepCategory(val id: String, val title: String, val icon: String = "", val tracks: List<SleepTrack> = emptyList())
