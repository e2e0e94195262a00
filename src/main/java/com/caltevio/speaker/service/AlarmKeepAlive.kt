/*
 * Sets a one-shot wall-clock alarm that broadcasts to AlarmReceiver; the fixed request code means
 * each call replaces any pending alarm rather than adding one.
 */
package com.caltevio.speaker.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * Keep-alive alarm. Schedules a one-shot AlarmManager alarm (default 30 minutes ahead)
 * that fires AlarmReceiver, which in turn schedules the next one.
 */
object AlarmKeepAlive {
    fun schedule(ctx: Context, delayMs: Long = 30 * 60 * 1000L) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = PendingIntent.getBroadcast(
            ctx, 7, Intent(ctx, AlarmReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val at = System.currentTimeMillis() + delayMs
        // RTC is non-waking, so a sleeping device delivers the alarm only once it wakes.
        am.set(AlarmManager.RTC, at, pi)
    }
}
