/*
 * Lock handling works as a small cycle: onCreate sets the first lock state, onStop records when
 * the activity left the screen, onStart relocks once the configured timeout has passed, and prompt
 * hands off to the system credential screen, whose result either unlocks the activity or finishes
 * it.
 */
package com.caltevio.speaker

import android.app.Activity
import android.app.KeyguardManager
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.caltevio.speaker.service.SpeakerCore
import com.caltevio.speaker.ui.SpeakerTheme
import com.caltevio.speaker.ui.UiPrefs
import com.caltevio.speaker.ui.applyWindowFlags

/**
 * Hosts the Compose UI. Optionally gated by the device's own lock screen credential
 * when the app lock preference is on and the device is secure.
 */
class MainActivity : ComponentActivity() {
    private lateinit var core: SpeakerCore
    /**
     * Elapsed-realtime timestamp of the last stop; zero means the activity never stopped, so the
     * first start never relocks because of the timeout.
     */
    private var leftAt = 0L
    /**
     * Set while the credential screen is showing, so a second prompt is never launched and the
     * stop caused by that hand-off does not count as leaving.
     */
    private var prompting = false
    /**
     * Compose state, so changing it switches between the lock screen and the main UI.
     */
    private var locked by mutableStateOf(false)

    private val unlock = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        prompting = false
        // A cancelled or failed confirmation closes the activity rather than leaving it on the
        // lock screen.
        if (r.resultCode == Activity.RESULT_OK) locked = false else finish()
    }

    private fun keyguard() = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
    private fun lockWanted() = core.prefs.appLock && keyguard().isDeviceSecure

    private fun prompt() {
        if (prompting) return
        val i = keyguard().createConfirmDeviceCredentialIntent(
            "Alex's Speaker", "Unlock to see your payments")
        // With no credential intent available, the lock is dropped so the user is not stuck.
        if (i == null) { locked = false; return }
        prompting = true
        unlock.launch(i)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        core = SpeakerCore.get(this)
        // A recreated activity (rotation) keeps its lock state and any credential prompt in flight.
        locked = savedInstanceState?.getBoolean("locked") ?: lockWanted()
        prompting = savedInstanceState?.getBoolean("prompting") ?: false
        setContent {
            val ui = remember { UiPrefs(core.prefs) }
            SpeakerTheme(ui) {
                if (locked) LockScreen(onUnlock = { prompt() })
                else Root(core, ui)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        applyWindowFlags(this, core.prefs)
    }

    override fun onStart() {
        super.onStart()
        if (!prompting && !locked && lockWanted() && leftAt > 0) {
            val away = SystemClock.elapsedRealtime() - leftAt
            // With a 30 second timeout, an absence of 45000 ms meets the 30000 ms threshold and
            // relocks.
            if (away >= core.prefs.lockTimeoutSec * 1000L) locked = true
        }
        // This also covers the initial lock set in onCreate.
        if (locked) prompt()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("locked", locked)
        outState.putBoolean("prompting", prompting)
    }

    override fun onStop() {
        super.onStop()
        if (!prompting) leftAt = SystemClock.elapsedRealtime()
    }
}
