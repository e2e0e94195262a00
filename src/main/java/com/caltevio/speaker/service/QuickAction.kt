/*
 * Maps four action strings to SpeakerCore or Muter calls and exposes them two ways: as broadcast
 * PendingIntents aimed at ActionReceiver, and as dynamic launcher shortcuts that open
 * ShortcutActivity, which calls run with the intent's action.
 */
package com.caltevio.speaker.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.caltevio.speaker.R
import com.caltevio.speaker.core.Period
import com.caltevio.speaker.core.Summaries
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The single "do a quick thing" action, shared by the launcher shortcuts and
 * anything else that routes an action string here:
 *   Repeat last · Mute 1 hour · Unmute · Today's summary.
 */
object QuickAction {
    const val REPEAT  = "com.caltevio.speaker.REPEAT"
    const val MUTE_1H = "com.caltevio.speaker.MUTE_1H"
    const val SUMMARY = "com.caltevio.speaker.SUMMARY"
    const val UNMUTE  = "com.caltevio.speaker.UNMUTE"

    fun run(ctx: Context, action: String?) {
        val core = SpeakerCore.get(ctx)
        when (action) {
            REPEAT  -> core.repeatLast()
            MUTE_1H -> Muter.muteFor(ctx, DateUtils.HOUR_IN_MILLIS)
            UNMUTE  -> Muter.resume(ctx)
            // The summary runs on a fresh IO scope tied to no lifecycle, so run returns at once
            // and nothing ever cancels it.
            SUMMARY -> CoroutineScope(Dispatchers.IO).launch { Summaries.speak(core, Period.DAY) }
            else    -> {}
        }
    }

    /** A PendingIntent that routes the action through ActionReceiver. */
    fun pending(ctx: Context, action: String, code: Int): PendingIntent =
        PendingIntent.getBroadcast(
            ctx, code,
            Intent(ctx, ActionReceiver::class.java).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /** Launcher long-press shortcuts for repeat, mute and summary. */
    fun publishShortcuts(ctx: Context) = runCatching {
        // setDynamicShortcuts replaces the whole dynamic set; UNMUTE is not published, and any
        // failure is kept in the returned Result rather than thrown.
        ShortcutManagerCompat.setDynamicShortcuts(ctx, listOf(
            shortcut(ctx, "repeat", "Repeat last", REPEAT),
            shortcut(ctx, "mute1h", "Mute 1 hour", MUTE_1H),
            shortcut(ctx, "summary", "Today's summary", SUMMARY),
        ))
    }

    /**
     * Shortcut intents start an activity, which is why these target ShortcutActivity rather than
     * the broadcast receiver.
     */
    private fun shortcut(ctx: Context, id: String, label: String, action: String) =
        ShortcutInfoCompat.Builder(ctx, id)
            .setShortLabel(label)
            .setIcon(IconCompat.createWithResource(ctx, R.drawable.ic_tile))
            .setIntent(Intent(ctx, ShortcutActivity::class.java).setAction(action))
            .build()
}
