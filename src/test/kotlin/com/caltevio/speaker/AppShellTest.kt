/*
 * The app shell through MainActivity: with the app lock on a secure device the lock screen shows
 * and the device credential is asked for once, until it confirms; unlocked, Root's bar opens
 * export and backup (HistoryActivity) and diagnostics and tools (ToolsActivity).
 */
package com.caltevio.speaker

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.caltevio.speaker.service.SpeakerCore
import com.caltevio.speaker.ui.HistoryActivity
import com.caltevio.speaker.ui.ToolsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class AppShellTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<App>()

    @Test
    fun lockedUntilTheDeviceCredentialConfirms() {
        SpeakerCore.get(app).prefs.appLock = true
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            rule.onNodeWithText("Payments are locked").assertExists()
            lateinit var asked: Intent
            sc.onActivity { asked = shadowOf(it).nextStartedActivityForResult.intent }
            assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, asked.action)

            // The credential screen is already up, so Unlock asks no second time.
            rule.onNodeWithText("Unlock").performClick()
            sc.onActivity { assertNull(shadowOf(it).nextStartedActivityForResult) }

            sc.onActivity { shadowOf(it).receiveResult(asked, Activity.RESULT_OK, null) }
            rule.onNodeWithText("Payments are locked").assertDoesNotExist()
            rule.onNodeWithText("Export and backup").assertExists()
        }
    }

    @Test
    fun rootOpensExportAndDiagnostics() {
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            fun opened(label: String): String? {
                rule.onNodeWithText(label).performClick()
                var started: String? = null
                sc.onActivity { started = shadowOf(it).nextStartedActivity?.component?.className }
                return started
            }
            assertEquals(HistoryActivity::class.java.name, opened("Export and backup"))
            assertEquals(ToolsActivity::class.java.name, opened("Diagnostics and tools"))
        }
    }
}
