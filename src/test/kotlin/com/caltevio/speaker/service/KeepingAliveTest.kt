/*
 * The background jobs as WorkManager and the system start them: the daily summary, missed-summary,
 * backup and watchdog workers each run to success, the summary spoken and the watchdog raising the
 * listener-lost and low-battery alerts; BootReceiver and AlarmReceiver restart KeepAliveService,
 * and the alarm books its next cycle.
 */
package com.caltevio.speaker.service

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.caltevio.speaker.AppTestRunner
import com.caltevio.speaker.core.DailySummaryWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class KeepingAliveTest {
    private val app get() = TestKit.app

    @Test
    fun eachWorkerRunsToSuccess() {
        val (core, tts) = TestKit.core()
        // The alert threshold of 20 sits above the 12% battery sent below, so the watchdog has a
        // low battery to report.
        core.prefs.summaryHour = 21
        core.prefs.batteryAlert = 20
        // A sticky broadcast stays available to whoever reads the battery state later; level 12 of
        // scale 100 gives the 12% in the alert title.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 12).putExtra(BatteryManager.EXTRA_SCALE, 100))
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val wm = WorkManager.getInstance(app)
        // The four workers run one after another on the same WorkManager, and each one is waited
        // for before the next starts.
        for (w in listOf<Class<out ListenableWorker>>(DailySummaryWorker::class.java,
                MissedSummaryWorker::class.java, BackupWorker::class.java, WatchdogWorker::class.java)) {
            val req = OneTimeWorkRequest.Builder(w).build()
            wm.enqueue(req).result.get()
            // Polls the work state until it is final: succeeded, failed or cancelled.
            TestKit.until { wm.getWorkInfoById(req.id).get()!!.state.isFinished }
            // The worker's class name labels a failure.
            assertEquals(w.simpleName, WorkInfo.State.SUCCEEDED, wm.getWorkInfoById(req.id).get()!!.state)
        }
        // TestKit.core emptied the payments, so the daily summary, which is the first worker,
        // reports none.
        assertEquals("Today, no payments were received", tts.spokenTextList.first())
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Ids 2001 and 2002 are the watchdog's listener-lost and low-battery alerts.
        assertEquals("Speaker stopped listening", nm.getNotification(2001).extras.getString("android.title"))
        assertEquals("Battery low: 12%", nm.getNotification(2002).extras.getString("android.title"))
    }

    @Test
    fun bootAndAlarmRestartTheService() {
        TestKit.core()
        // The application's shadow records each started service; nextStartedService takes them
        // oldest first.
        val started = shadowOf(app)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(KeepAliveService::class.java.name, started.nextStartedService.component!!.className)

        AlarmKeepAlive.schedule(app, 0)
        // Fires the alarm just booked at once, delivering its PendingIntent to AlarmReceiver.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(KeepAliveService::class.java.name, started.nextStartedService.component!!.className)
        // The alarm left after firing is a new one more than 29 minutes out, so AlarmReceiver
        // booked its next cycle.
        assertTrue(alarms.peekNextScheduledAlarm()!!.triggerAtTime > System.currentTimeMillis() + 29 * 60_000L)
    }
}
