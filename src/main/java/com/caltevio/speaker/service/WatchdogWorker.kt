/*
 * Runs on each periodic watchdog firing. It rechecks the listener binding, starts the keep-alive
 * service, warms up the core's engine and checks battery, then returns success with no condition.
 */
package com.caltevio.speaker.service

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class WatchdogWorker(ctx: Context, p: WorkerParameters) :
    CoroutineWorker(ctx, p) {

    override suspend fun doWork(): Result {
        Watchdog.ensureListenerBound(applicationContext)
        KeepAliveService.start(applicationContext)
        SpeakerCore.get(applicationContext).engine.warmUp()
        Alerts.checkBattery(applicationContext)
        return Result.success()
    }
}
