/*
 * Runs one keep-alive cycle each time the alarm fires, and books the following alarm only after
 * the three earlier calls have returned, so the chain continues itself.
 */
package com.caltevio.speaker.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Keep-alive core: re-checks the listener binding, restarts the service and re-schedules. */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        Watchdog.ensureListenerBound(ctx)  // Refresh the listener bind.
        KeepAliveService.start(ctx)         // Restart the foreground service.
        Alerts.checkBattery(ctx)            // Battery alert
        AlarmKeepAlive.schedule(ctx)        // Make the next cycle.
    }
}
