/*
 * Posts high-priority alert notifications on one channel for lost notification-listener access and
 * for low battery. Each alert uses a fixed id, so a repeat replaces the earlier one. listenerLost
 * limits repeats with a stored timestamp, and checkBattery with a stored flag that charging or
 * recovery re-arms.
 */
package com.caltevio.speaker.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.provider.Settings
import android.text.format.DateUtils

import androidx.core.app.NotificationCompat

import com.caltevio.speaker.MainActivity
import com.caltevio.speaker.core.Phrases

/**
 * Warns the user when notification access is revoked and when the battery is low.
 */
object Alerts {
    private const val CH = "alerts"

    private fun channel(ctx: Context) {
        ctx.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CH, "Speaker alerts", NotificationManager.IMPORTANCE_HIGH))
    }

    private fun post(ctx: Context, id: Int, title: String, text: String, intent: Intent) {
        // Any exception while creating the channel, building or posting is swallowed, so the
        // caller never sees a failure.
        runCatching {
            channel(ctx)
            // The notification id doubles as the PendingIntent request code, keeping the two
            // alerts' tap intents separate.
            val pi = PendingIntent.getActivity(ctx, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val n = NotificationCompat.Builder(ctx, CH)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(title).setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true).setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_HIGH).build()
            ctx.getSystemService(NotificationManager::class.java).notify(id, n)
        }
    }

    /** Notification access revoked and dead. */
    fun listenerLost(ctx: Context) {
        val p = SpeakerCore.get(ctx).prefs
        if (!p.listenerAlert) return

        // At least 6 hours between the reminders (stop spam).
        val now = System.currentTimeMillis()
        // Example: a stamp at 10:00 blocks repeats until 16:00; it is saved before posting, so a
        // failed post still waits.
        if (now - p.alertStamp < 6 * DateUtils.HOUR_IN_MILLIS) return
        p.alertStamp = now

        val i = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        post(ctx, 2001, "Speaker stopped listening",
            "Notification access is off, so payments are not announced. Tap to switch it on.", i)
    }

    /** Battery lower than threshold and not charging. */
    fun checkBattery(ctx: Context) {
        val core = SpeakerCore.get(ctx)
        val p = core.prefs
        val th = p.batteryAlert
        // A threshold of zero or less turns battery alerts off.
        if (th <= 0) return
        // Passing a null receiver reads the sticky battery broadcast once without registering
        // anything.
        val st = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return
        val level = st.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = st.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        if (level < 0 || scale <= 0) return
        // Integer percent: level 45 of scale 200 gives 22.
        val pct = level * 100 / scale
        val charging = st.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
        // Charging or recovered above threshold + 10: re-arm the alert
        if (charging || pct > th + 10) { if (p.batteryAlerted) p.batteryAlerted = false; return }
        if (pct > th || p.batteryAlerted) return

        p.batteryAlerted = true
        core.engine.speak(Phrases.lowBattery(p.lang, pct))   // also spoken out loud
        post(ctx, 2002, "Battery low: $pct%",
            "Connect the charger so payments keep being announced.",
            Intent(ctx, MainActivity::class.java))
    }
}
