package com.garvovia.app.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** One poll of the notification inbox; a run that did not reach the server is retried. */
class InboxWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result =
        if (AppNotifications.fetch(applicationContext)) Result.success() else Result.retry()
}
