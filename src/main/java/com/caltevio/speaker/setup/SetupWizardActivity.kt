/*
 * Renders the setup wizard's status screen from a list of checks, where a check's ok is true when
 * it passes, false when it is a problem and null when it needs manual confirmation. The counts of
 * those three states decide the summary card's colour, title, progress bar and whether Fix next is
 * enabled. Taps and confirmations are only forwarded through the callbacks, so the caller owns the
 * checks and test message and must pass new values for the screen to change.
 */
package com.caltevio.speaker.setup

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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.caltevio.speaker.ui.SubScreen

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
