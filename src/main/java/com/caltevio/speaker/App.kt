/*
 * At process start, warms up the shared core's engine, schedules the daily summary and backup
 * work, and publishes shortcuts.
 */
package com.caltevio.speaker

import android.app.Application
import com.caltevio.speaker.core.DailySummaryWorker
import com.caltevio.speaker.service.AutoBackup
import com.caltevio.speaker.service.KeepAliveService
import com.caltevio.speaker.service.QuickAction
import com.caltevio.speaker.service.SpeakerCore
import com.caltevio.speaker.service.Watchdog

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        SpeakerCore.get(this).engine.warmUp()
        DailySummaryWorker.schedule(this)
        AutoBackup.schedule(this)
        QuickAction.publishShortcuts(this)
        // The keep-alive service and watchdog start only when the listener check passes, so a
        // disabled listener leaves neither running from here.
        if (Watchdog.isListenerEnabled(this)) {
            KeepAliveService.start(this)
            Watchdog.schedule(this)
        }
    }

    companion object {
        /** The running application, for lookups made with no context at hand (ui.rs). */
        lateinit var instance: App
            private set
    }
}
