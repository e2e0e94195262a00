/*
 * The controls outside the app, each started as Android starts it: Mute 1h on KeepAliveService's
 * ongoing notification mutes through ActionReceiver, and when the mute ends MissedSummaryWorker
 * sums aloud what came in meanwhile; a launcher shortcut runs its action; the quick-settings tile
 * toggles announcing and shows On or Muted; the floating bubble is added and removed as
 * Prefs.bubble says.
 */
package com.caltevio.speaker.service

import android.app.Notification
import android.content.Intent
import android.os.Looper
import android.service.quicksettings.Tile
import android.view.WindowManager
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.caltevio.speaker.AppTestRunner
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(AppTestRunner::class)
class ControlsTest {
    /**
     * Finds the action by its title and returns its PendingIntent; first() throws if no action has
     * that title.
     */
    private fun Notification.action(title: String) = actions.first { it.title == title }.actionIntent

    @Test
    fun mute1hFromTheNotificationThenMissedPaymentsSummedWhenItEnds() {
        val (core, tts) = TestKit.core()
        // SynchronousExecutor runs workers on the calling thread; this is set up before the
        // service starts, so the work the mute queues goes to this test WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(TestKit.app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // startCommand(0, 1) delivers onStartCommand with no flags and start id 1; get() returns
        // the service that posted the foreground notification.
        val svc = Robolectric.buildService(KeepAliveService::class.java).create().startCommand(0, 1).get()
        shadowOf(svc).lastForegroundNotification.action("Mute 1h").send()
        // The PendingIntent's broadcast reaches ActionReceiver only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        // A minute of slack covers the time passed since the action.
        assertTrue(core.prefs.mutedUntil > System.currentTimeMillis() + 59 * 60_000L)

        // Both payments arrive while muted, so none is spoken; together they come to 500 + 700 =
        // 1_200.
        runBlocking {
            core.handle("com.f1soft.esewa", "You have received Rs 500 from Ram Thapa via eSewa.")
            core.handle("com.f1soft.esewa", "You have received Rs 700 from Sita Rai via eSewa.")
        }
        assertTrue(tts.spokenTextList.isEmpty())

        // The hour is over: the worker Muter queued runs once its delay is met.
        core.prefs.mutedUntil = System.currentTimeMillis() - 1
        val wm = WorkManager.getInstance(TestKit.app)
        // The mute left exactly one job under the unique name "missed".
        val work = wm.getWorkInfosForUniqueWork("missed").get().single()
        // Marks the job's delay as met, so the test driver runs it now instead of waiting the
        // delay out.
        WorkManagerTestInitHelper.getTestDriver(TestKit.app)!!.setInitialDelayMet(work.id)
        TestKit.until { tts.spokenTextList.isNotEmpty() }
        assertEquals("While muted you received 2 payments totalling one thousand two hundred rupees", tts.lastSpokenText)
        assertEquals(0L, core.prefs.mutedUntil)
    }

    @Test
    fun shortcutRunsItsAction() {
        val (core, _) = TestKit.core()
        // The shortcut's action travels as the intent action; setup() drives the activity through
        // create, start and resume.
        Robolectric.buildActivity(ShortcutActivity::class.java, Intent(QuickAction.MUTE_1H)).setup()
        assertTrue(core.prefs.mutedUntil > System.currentTimeMillis())
    }

    @Test
    fun tileTogglesAndShowsOnOrMuted() {
        val (core, _) = TestKit.core()
        val tile = Robolectric.setupService(MuteTileService::class.java)
        // Before any click prefs.enabled holds, so the tile reads On.
        tile.onStartListening()
        assertEquals("On", tile.qsTile.subtitle)
        // Each click flips prefs.enabled and redraws the tile.
        tile.onClick()
        assertFalse(core.prefs.enabled)
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        assertEquals("Muted", tile.qsTile.subtitle)
        tile.onClick()
        assertTrue(core.prefs.enabled)
        assertEquals("On", tile.qsTile.subtitle)
    }

    @Test
    fun bubbleIsAddedAndRemovedAsPrefsSay() {
        val (core, _) = TestKit.core()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(TestKit.app.getSystemService(WindowManager::class.java))
        // Makes Settings.canDrawOverlays report true for the app.
        ShadowSettings.setCanDrawOverlays(true)
        core.prefs.bubble = true
        Robolectric.buildService(KeepAliveService::class.java).create().startCommand(0, 1)
        assertEquals(1, windows.views.size)
        core.prefs.bubble = false
        // The view is expected gone only after 500 ms of main looper time, not at the assignment
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(0, windows.views.size)
    }
}
