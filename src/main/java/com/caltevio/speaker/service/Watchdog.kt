/*
 * Keeps the notification listener alive. schedule registers one unique periodic background job.
 * ensureListenerBound first checks that this app is still an enabled notification listener and
 * raises an alert if it is not. If it is enabled but the shared status reports it disconnected, it
 * asks the system to rebind the listener service.
 */
package com.caltevio.speaker.service

import android.content.ComponentName
import android.content.Context
import android.service.notification.NotificationListenerService
import androidx.core.app.NotificationManagerCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.caltevio.speaker.core.StatusHub
import java.util.concurrent.TimeUnit

object Watchdog {

    fun schedule(ctx: Context) {
        // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
        val req = PeriodicWorkRequest.Builder(WatchdogWorker::class.java, 15, TimeUnit.MINUTES).build()
        // KEEP leaves an already enqueued "watchdog" job in place, so calling this again does not
        // reset its schedule.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "watchdog", ExistingPeriodicWorkPolicy.KEEP, req
        )
    }

    fun isListenerEnabled(ctx: Context): Boolean =
        NotificationManagerCompat.getEnabledListenerPackages(ctx).contains(ctx.packageName)

    fun ensureListenerBound(ctx: Context) {
        if (!isListenerEnabled(ctx)) {
            Alerts.listenerLost(ctx)
            return
        }
        val status = StatusHub.status.value
        if (!status.listenerConnected) {
            // Rebind is best-effort; failures are ignored.
            runCatching {
                NotificationListenerService.requestRebind(
                    ComponentName(ctx, PaymentListenerService::class.java)
                )
            }
        }
    }
}
