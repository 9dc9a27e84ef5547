/*
 * Waits, then makes one best-effort warm-up call, so it must be run from a coroutine.
 */
package com.garvovia.app.ui.main

import android.content.Context
import com.garvovia.app.garvovia
import kotlinx.coroutines.delay

// Waits briefly, then pings the API once to wake it; any failure is ignored.
suspend fun warmUpApi(context: Context) {
  delay(2500L)
  runCatching {
    context.garvovia.api.warmUp()
  }
}
