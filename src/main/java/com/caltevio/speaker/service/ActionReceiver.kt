/*
 * Hands a broadcast's action string to QuickAction.run, then calls NotifUpdater.update, catching
 * and dropping any exception it throws.
 */
package com.caltevio.speaker.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Runs the quick action sent by a notification button, then refreshes the notification. */
class ActionReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        QuickAction.run(ctx, i.action)
        runCatching { NotifUpdater.update(ctx) }
    }
}
