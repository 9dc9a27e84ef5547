package com.garvovia.app.sleep

import kotlinx.serialization.Serializable

/**
 * One track entry: an [id], an optional human-readable [name], the [url] it is
 * fetched from, its size in [bytes] and its length in [seconds].
 */
@Serializable
data class SleepTrack(
    val id: String,
    val name: String = "",
    val url: String,
    val bytes: Long = 0,
    val seconds: Int = 0,
) {
    /** The category is the id's prefix before the first '-' ("noise-brown" → "noise"), not a serialized field. */
    val category: String get() = id.substringBefore('-')

    /** Filename derived from [id]. */
    val file: String get() = "$id.mp3"
}
