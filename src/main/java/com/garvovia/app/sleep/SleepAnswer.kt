/*
 * Holds sleep categories; a missing categories key decodes as an empty list.
 */
package com.garvovia.app.sleep

import kotlinx.serialization.Serializable

@Serializable
data class SleepAnswer(val categories: List<SleepCategory> = emptyList())
