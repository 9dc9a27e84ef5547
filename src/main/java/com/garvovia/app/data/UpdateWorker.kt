package com.garvovia.app.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Checks in the background for a newer version. If the check does not
 * complete, the worker is retried.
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
