/*
 * Background work that ends an expired timed mute and, if the setting is on, has `Muter` announce
 * what was missed since the mute began.
 */
package com.caltevio.speaker.service

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Once a timed mute has expired, clears it and, if the missed summary is enabled,
 * announces one summary of payments received since the mute started.
 */
class MissedSummaryWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    override suspend fun doWork(): Result {
        val core = SpeakerCore.get(applicationContext)
        val since = core.prefs.mutedStart
        val now = System.currentTimeMillis()
        val until = core.prefs.mutedUntil
        // Zero means no mute; `1..<now` matches only a deadline that has already passed, so a
        // future or cleared mute leaves prefs untouched.
        if (until in 1..<now) {
            core.prefs.mutedUntil = 0
            if (core.prefs.missedSummary) Muter.speakMissed(core, since)
        }
        return Result.success()
    }
}
