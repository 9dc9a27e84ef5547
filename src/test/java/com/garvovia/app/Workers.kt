package com.garvovia.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import com.google.common.util.concurrent.Futures
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** Runs one worker once, built as WorkManager builds it (work-testing is not in the build). */
fun runWorker(make: (Context, WorkerParameters) -> CoroutineWorker): ListenableWorker.Result {
    val wm = WorkManagerImpl.getInstance(TestApp.app)
    val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
        wm.configuration.executor, Dispatchers.Default, wm.workTaskExecutor, wm.configuration.workerFactory,
        { _, _, _ -> Futures.immediateVoidFuture() }, { _, _, _ -> Futures.immediateVoidFuture() })
    return runBlocking { make(TestApp.app, params).doWork() }
}

/** The state of the unique work [name] once WorkManager has recorded it. */
fun workState(name: String) = WorkManager.getInstance(TestApp.app).getWorkInfosForUniqueWork(name).get().lastOrNull()?.state
