/*
 * Shared steps of the service, widget and summary tests: SpeakerCore rebuilt on this test's
 * application with an empty payments table, an empty DebugLog and an engine that is up and speaks
 * each text once in English; a notification as the listener receives it; a wait for work on
 * background threads.
 */
package com.caltevio.speaker.service

import android.app.Application
import android.app.Notification
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

internal object TestKit {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** The core App built for this test (AppTestRunner clears the process-wide one before each test). */
    fun core(): Pair<SpeakerCore, ShadowTextToSpeech> {
        val core = SpeakerCore.get(app)
        runBlocking { core.db.payments().deleteAll() }
        DebugLog.clear()
        core.prefs.run { lang = "en"; repeatTimes = 1; startDelayMs = 0 }
        core.engine.warmUp()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        return core to tts
    }

    fun sbn(pkg: String, text: String, id: Int = 1) = StatusBarNotification(
        pkg, pkg, id, null, 0, 0, Notification.Builder(app, "x").setContentText(text).build(),
        Process.myUserHandle(), null, System.currentTimeMillis(),
    )

    /** Runs the main looper until [done] holds (background work posts back to it), at most 10 s. */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("timed out", done())
    }
}
