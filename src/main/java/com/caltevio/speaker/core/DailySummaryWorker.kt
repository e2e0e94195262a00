/*
 * Runs a one-shot WorkManager job that speaks a day or week summary when enabled, then enqueues
 * its own next run. Calling schedule starts this chain, and calling it again replaces any pending
 * run.
 */
package com.caltevio.speaker.core

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.caltevio.speaker.service.SpeakerCore
import java.util.Calendar
import java.util.concurrent.TimeUnit

/** Speaks a daily/weekly summary at the configured hour. Reschedules itself. */
class DailySummaryWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {

    override suspend fun doWork(): Result {
        val core = SpeakerCore.get(applicationContext)
        // A negative hour means the summary is disabled. shouldSpeak can also skip this run
        // without breaking the chain.
        if (core.prefs.summaryHour >= 0 && core.shouldSpeak()) {
            val period = if (core.prefs.summaryPeriod == "week") Period.WEEK else Period.DAY
            Summaries.speak(core, period)
        }
        // Rescheduling happens whether or not anything was spoken.
        schedule(applicationContext)
        return Result.success()
    }

    companion object {
        fun schedule(ctx: Context) {
            val core = SpeakerCore.get(ctx)
            val hour = core.prefs.summaryHour
            val wm = WorkManager.getInstance(ctx)
            if (hour < 0) { wm.cancelUniqueWork("daily_summary"); return }

            val next = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                // Example: at 21:30 with hour 21, today's 21:00 has already passed, so the run
                // moves to 21:00 tomorrow.
                if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_YEAR, 1)
            }
            val req = OneTimeWorkRequest.Builder(DailySummaryWorker::class.java)
                .setInitialDelay(next.timeInMillis - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                .build()
            // REPLACE keeps only one pending summary job under this name.
            wm.enqueueUniqueWork("daily_summary", ExistingWorkPolicy.REPLACE, req)
        }
    }
}
