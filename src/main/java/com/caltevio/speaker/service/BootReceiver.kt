/*
 * After boot, a quick-boot power-on or an update of this app, starts KeepAliveService, schedules
 * Watchdog and calls warmUp on the core's engine; any other action does nothing.
 */
package com.caltevio.speaker.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Re-activates automatically after reboot and after app update. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        when (i.action) {
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                KeepAliveService.start(ctx)
                Watchdog.schedule(ctx)
                SpeakerCore.get(ctx).engine.warmUp()
            }
        }
    }
}
