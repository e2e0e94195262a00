/*
 * Answers from the system whether this app has what it needs to keep speaking: notification
 * access, freedom from battery optimization and permission to schedule exact alarms. Each answer
 * is read fresh on every call, so callers see a change made in system settings at once.
 */
package com.caltevio.speaker.setup

import android.app.AlarmManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import com.caltevio.speaker.service.Watchdog

/** Live system checks for this app. */
object StatusChecks {

    /** True when this app is an enabled notification listener. */
    fun notificationAccess(ctx: Context): Boolean = Watchdog.isListenerEnabled(ctx)

    /** True when battery optimization is off for this app. */
    fun batteryUnrestricted(ctx: Context): Boolean =
        (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(ctx.packageName)

    /** Exact alarms need no grant before Android 12, so older versions always answer true. */
    fun exactAlarm(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()
}
