/*
 * Renders the setup wizard's status screen from a list of checks, where a check's ok is true when
 * it passes, false when it is a problem and null when it needs manual confirmation. The counts of
 * those three states decide the summary card's colour, title, progress bar and whether Fix next is
 * enabled. Taps and confirmations are only forwarded through the callbacks, so the caller owns the
 * checks and test message and must pass new values for the screen to change. SetupWizardActivity
 * is that caller: it builds the checks from the system's answers and the device maker's steps, and
 * builds them again on every resume, so a change made in system settings shows on return.
 */
package com.caltevio.speaker.setup

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import com.caltevio.speaker.core.StatusHub
import com.caltevio.speaker.service.SpeakerCore
import com.caltevio.speaker.ui.SubScreen
import com.caltevio.speaker.ui.setSpeakerContent

/**
 * The setup wizard. The system checks come first, then the device maker's steps, which Android
 * cannot read back: a step stays "to confirm" until the user confirms it, and the confirmation is
 * kept in the preferences under "oem_" and the step's key.
 */
class SetupWizardActivity : ComponentActivity() {
    private val core by lazy { SpeakerCore.get(this) }
    private val brand = Oem.brand()
    private var checks by mutableStateOf<List<Check>>(emptyList())
    private var testMessage by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSpeakerContent {
            WizardScreen(
                brand = brand.label,
                checks = checks,
                testMessage = testMessage,
                onBack = ::finish,
                // Starts the fix of the first check that has not passed; a maker's step opens its
                // own screens through Oem.launch.
                onFixNext = { checks.firstOrNull { it.ok != true }?.fix?.invoke() },
                onTest = {
                    testMessage = if (core.testSpeak()) "Test payment spoken. Did you hear it?"
                    else StatusHub.status.value.lastError ?: "The speech engine isn't ready yet."
                },
                // The did_it button passes false and confirms the step; the confirm_cta button
                // on a done step passes true and takes the confirmation back.
                onConfirm = { check, undo ->
                    core.prefs.sp.edit().putBoolean("oem_" + check.id, !undo).apply()
                    checks = buildChecks()
                },
            )
        }
    }

    override fun onResume() {
        super.onResume()
        checks = buildChecks()
    }

    private fun buildChecks(): List<Check> {
        val st = StatusHub.status.value
        val system = listOf(
            Check("access", "Notification access", StatusChecks.notificationAccess(this),
                "Notification access is off, so payments can't be read.",
                fix = { open(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }),
            Check("tts", "Speech engine ready", st.ttsReady,
                st.lastError ?: "The speech engine isn't ready.",
                fix = { open(Intent("com.android.settings.TTS_SETTINGS")) }),
            Check("battery", "Battery optimization off", StatusChecks.batteryUnrestricted(this),
                "Battery optimization may stop speech when the screen is off.",
                fix = { open(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }),
            Check("notifications", "Notifications allowed", NotificationManagerCompat.from(this).areNotificationsEnabled(),
                "Notifications are blocked, so the status notification and alerts can't show.",
                fix = { open(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(Settings.EXTRA_APP_PACKAGE, packageName)) }),
            Check("alarms", "Exact alarms allowed", StatusChecks.exactAlarm(this),
                "Without exact alarms, Android may delay the keep-alive alarms.",
                fix = { open(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:$packageName"))) }),
        )
        val steps = Oem.steps(this, brand).map { step ->
            Check(step.key, step.title,
                if (core.prefs.sp.getBoolean("oem_" + step.key, false)) true else null,
                "Android can't tell whether this is done. Confirm it once you have.",
                step.how, fix = { Oem.launch(this, step.candidates) })
        }
        return system + steps
    }

    /** Opens a system screen, or this app's info screen when the device has no such screen. */
    private fun open(intent: Intent) {
        Oem.launch(this, listOf(intent, Oem.appDetails(this)))
    }
}

@Composable
private fun WizardScreen(
    brand: String,
    checks: List<Check>,
    testMessage: String?,
    onBack: () -> Unit,
    onFixNext: () -> Unit,
    onTest: () -> Unit,
    onConfirm: (Check, Boolean) -> Unit
) {
    val haptic = LocalHapticFeedback.current
    val problems = checks.count { it.ok == false }
    val manual = checks.count { it.ok == null }
    val good = checks.count { it.ok == true }
    // An empty list counts as complete, showing "Everything is set" with an empty progress bar.
    val complete = problems == 0 && manual == 0
    // Problems outrank manual checks, so one failing and two unconfirmed checks still give the
    // error colour.
    val tonal = when {
        problems > 0 -> MaterialTheme.colorScheme.errorContainer
        manual > 0 -> MaterialTheme.colorScheme.tertiaryContainer
        else -> MaterialTheme.colorScheme.primaryContainer
    }
    // Fades between container colours instead of switching abruptly when the status changes.
    val tone by animateColorAsState(tonal, label = "wizardStatus")
    SubScreen("Make it work 100%", onBack) { padding ->
        LazyColumn(Modifier.padding(padding), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                // Merged semantics with a polite live region let screen readers announce the whole
                // summary once when counts change, without interrupting speech.
                Card(Modifier.fillMaxWidth().semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite }, colors = CardDefaults.cardColors(containerColor = tone)) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            when {
                                problems > 0 -> "$problems problem(s) can stop speech"
                                manual > 0 -> "Almost there: confirm $manual phone setting(s)"
                                else -> "Everything is set"
                            },
                            style = MaterialTheme.typography.titleLarge
                        )
                        Text(if (complete) "Speech should work with the screen off." else "Detected phone: $brand", style = MaterialTheme.typography.bodyMedium)
                        // Only passing checks fill the bar, so 3 good of 5 gives 0.6; the empty
                        // guard avoids dividing by zero.
                        LinearProgressIndicator(progress = { if (checks.isEmpty()) 0f else good.toFloat() / checks.size }, Modifier.fillMaxWidth())
                        Text("$good of ${checks.size} done", style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Disabled once complete, so onFixNext fires only while a problem or
                    // unconfirmed check remains.
                    Button(onFixNext, enabled = !complete) { Text(if (complete) "All done" else "Fix next") }
                    OutlinedButton(onTest) { Text("Test") }
                }
                // Appears only when the caller supplies a message, and is announced politely like
                // the summary.
                testMessage?.let { Text(it, Modifier.padding(top = 8.dp).semantics { liveRegion = LiveRegionMode.Polite }, style = MaterialTheme.typography.bodySmall) }
            }
            // Keying by id keeps each row's identity when checks change order; ids must be unique,
            // because LazyColumn rejects duplicate keys.
            items(checks, key = { it.id }) { check ->
                CheckItem(check, checks, onConfirm, haptic)
            }
        }
    }
}
