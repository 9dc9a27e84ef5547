package com.garvovia.app.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Revisa en segundo plano si hay una versión nueva. Si el chequeo no se
 * completa, el worker se reintenta.
 */
class UpdateWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    /**
     * Result.failure() is never returned, so a false check is rescheduled under WorkManager
     * backoff.
     */
    override suspend fun doWork(): Result =
        if (AppUpdates.inBackground(applicationContext)) Result.success()
        else Result.retry()
}
