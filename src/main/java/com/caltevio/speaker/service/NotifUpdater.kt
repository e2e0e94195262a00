/*
 * Creates the low-importance channel and builds the ongoing notification with three quick actions.
 * update() then refreshes it off the main thread. It calls NotifText.build for the body and
 * reposts under the fixed ID, so the same notification is replaced rather than duplicated. The
 * Mute/Unmute action follows the same silence test used by Muter and NotifText.
 */
package com.caltevio.speaker.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object NotifUpdater {
    const val CH = "keepalive"
    const val ID = 1001
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Called before each build so the channel exists. Creating a channel with an existing id does
     * not add a second one.
     */
    fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CH, "Payment announcer active", NotificationManager.IMPORTANCE_LOW)
        )
    }

    fun build(ctx: Context, text: String): Notification {
        ensureChannel(ctx)
        val core = SpeakerCore.get(ctx)
        val prefs = core.prefs
        // Tapping the notification body opens the app's launcher activity.
        val open = PendingIntent.getActivity(
            ctx, 0, ctx.packageManager.getLaunchIntentForPackage(ctx.packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Decides whether the first action offers Unmute or a one-hour mute.
        val muted = !prefs.enabled || prefs.mutedUntil > System.currentTimeMillis()
        return NotificationCompat.Builder(ctx, CH)
            .setSmallIcon(android.R.drawable.ic_lock_silent_mode_off)
            .setContentTitle("Alex's Speaker")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(if (prefs.notifPrivate) NotificationCompat.VISIBILITY_SECRET else NotificationCompat.VISIBILITY_PRIVATE)
            .setContentIntent(open)
            .addAction(0, if (muted) "Unmute" else "Mute 1h",
                QuickAction.pending(ctx, if (muted) QuickAction.UNMUTE else QuickAction.MUTE_1H, 11))
            .addAction(0, "Repeat last", QuickAction.pending(ctx, QuickAction.REPEAT, 12))
            .addAction(0, "Summary", QuickAction.pending(ctx, QuickAction.SUMMARY, 13))
            .build()
    }

    fun update(ctx: Context) {
        scope.launch {
            // Any failure is swallowed, and the previously posted notification stays as it was.
            runCatching {
                val core = SpeakerCore.get(ctx)
                val nm = ctx.getSystemService(NotificationManager::class.java)
                // NotifText.build suspends on a database query, which is why this runs inside a
                // coroutine.
                nm.notify(ID, build(ctx, NotifText.build(core)))
            }
        }
    }
}
