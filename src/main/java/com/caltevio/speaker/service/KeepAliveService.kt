/*
 * Runs as a foreground service with a fixed notification id, schedules the alarm watchdog and
 * keeps the app's settings applied. `onStartCommand` starts the foreground notification, schedules
 * the alarm and calls `applyPrefs`; `onCreate` also reapplies settings after each `Live.tick`
 * emission. The shake detector field is state shared between `applyPrefs` and `onDestroy`, which
 * unregisters it and cancels the coroutine scope.
 */
package com.caltevio.speaker.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.caltevio.speaker.core.Live
import com.caltevio.speaker.core.StatusHub
import com.caltevio.speaker.ui.Bubble
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps the app running with a persistent notification,
 * schedules the alarm watchdog, and arms the "shake" gesture that repeats the
 * last payment.
 */
class KeepAliveService : Service() {

    private var shake: ShakeDetector? = null
    /**
     * The scope uses the main dispatcher, so `applyPrefs` runs on the main thread when `Live.tick`
     * triggers it; `SupervisorJob` keeps one failed child from cancelling the whole scope.
     */
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Re-apply the settings (shake gesture, bubble, notification) whenever
        // `Live.tick` emits. `collectLatest` + a short delay coalesces bursts
        // of rapid changes into one apply.
        uiScope.launch {
            Live.tick.collectLatest {
                // `collectLatest` cancels this delay whenever a new tick arrives; three ticks 100
                // ms apart give one apply, 400 ms after the last tick.
                delay(400)
                applyPrefs()
            }
        }
    }

    internal fun applyPrefs() {
        // Update the notification's wording...
        NotifUpdater.update(this)
        // ...sync the floating bubble...
        runCatching { Bubble.sync(this) }
        // ...and arm the shake gesture only while the setting is on.
        val want = SpeakerCore.get(this).prefs.shake
        // A detector is created only when the field is null and removed only when it is set, so
        // repeated calls never register a second detector.
        if (want && shake == null) {
            shake = ShakeDetector { SpeakerCore.get(this).repeatLast() }
                .also { it.register(this) }
        } else if (!want && shake != null) {
            shake?.unregister(this)
            shake = null
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notif = NotifUpdater.build(this, "Payments will be announced aloud")
        // On API 34 and up the foreground service type is passed explicitly; older versions use
        // the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NotifUpdater.ID, notif,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            startForeground(NotifUpdater.ID, notif)
        }
        // Schedule the alarm watchdog.
        AlarmKeepAlive.schedule(this)
        // Apply saved settings (this arms shake if it was enabled).
        applyPrefs()
        // `START_STICKY` asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // User swiped the app away — schedule a quick restart.
        AlarmKeepAlive.schedule(this, 1_000)
    }

    override fun onDestroy() {
        shake?.unregister(this)
        shake = null
        uiScope.cancel()
        super.onDestroy()
    }

    companion object {
        fun start(ctx: Context) {
            try {
                ContextCompat.startForegroundService(
                    ctx, Intent(ctx, KeepAliveService::class.java),
                )
            } catch (e: Exception) {
                // Background start denied — report it and alert the user.
                StatusHub.update { copy(lastError = "Background service blocked (${e.javaClass.simpleName})") }
                Alerts.listenerLost(ctx)
            }
        }
    }
}
