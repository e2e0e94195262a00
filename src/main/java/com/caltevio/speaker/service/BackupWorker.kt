/*
 * Calls AutoBackup.run and reports success even when no backup was written, so WorkManager does
 * not retry it.
 */
package com.caltevio.speaker.service

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class BackupWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    override suspend fun doWork(): Result {
        AutoBackup.run(applicationContext)
        return Result.success()
    }
}
