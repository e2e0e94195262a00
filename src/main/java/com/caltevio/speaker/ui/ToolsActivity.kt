/*
 * Shows the tools screen in its own activity and closes the activity when that screen's back
 * callback fires.
 */
package com.caltevio.speaker.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.caltevio.speaker.core.Announcer
import com.caltevio.speaker.core.Balance
import com.caltevio.speaker.core.Extras
import com.caltevio.speaker.core.PaymentParser
import com.caltevio.speaker.core.SpeakerStatus
import com.caltevio.speaker.core.StatusHub
import com.caltevio.speaker.core.TextRules
import com.caltevio.speaker.service.DebugLog
import com.caltevio.speaker.service.SpeakerCore
import com.caltevio.speaker.setup.StatusChecks

/**
 * Full-screen hub for the Speaker tools. Going back closes the activity.
 */
class ToolsActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSpeakerContent {
            ToolsScreen { finish() }
        }
    }
}

/*
 * Builds the diagnostics and tools screen, which has three parts. A status report combines the
 * live speaker status, saved preferences, system permission checks and DebugLog counters. A parser
 * playground runs pasted text through the same parsing, filtering and sentence-building calls used
 * for real notifications. A list shows notifications that were not announced. The report is
 * rebuilt on every recomposition from the status flow, and the Copy and Share buttons send exactly
 * that text. The playground result and log list live only in remembered Compose state.
 */
/**
 * Produces one plain-text line per topic, so the same string can be shown, copied or shared
 * unchanged. The counters come from DebugLog and, as the label says, cover only the time since the
 * app started.
 */
private fun diagnosticsText(ctx: Context, core: SpeakerCore, st: SpeakerStatus): String {
    val p = core.prefs
    return buildString {
        appendLine("Example Speaker 3.3.0 diagnostics")
        appendLine("Phone: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        appendLine("Notification access: ${StatusChecks.notificationAccess(ctx)}")
        appendLine("Listener connected: ${st.listenerConnected}")
        appendLine("Speech ready: ${st.ttsReady}, engine: ${st.ttsEngine}, locale: ${st.activeLocale}, Nepali voice missing: ${st.nepaliVoiceMissing}")
        appendLine("Last error: ${st.lastError ?: "none"}")
        appendLine("Battery unrestricted: ${StatusChecks.batteryUnrestricted(ctx)}, exact alarms: ${StatusChecks.exactAlarm(ctx)}")
        appendLine("Announcing: ${p.enabled}, muted until: ${p.mutedUntil}, language: ${p.lang}, mode: ${p.announceMode}")
        appendLine("Since the app started: notifications seen ${DebugLog.seen}, announced ${DebugLog.spoken}, saved ${DebugLog.saved}, ignored ${DebugLog.ignored}")
        // A lastNotifAt of zero or less reads as "never". Any other value becomes a span such as
        // "5 minutes ago", measured against the clock at build time, so it only changes when the
        // screen recomposes.
        appendLine("Last payment notification: ${if (p.lastNotifAt > 0) DateUtils.getRelativeTimeSpanString(p.lastNotifAt) else "never"}")
    }
}

@Composable
fun ToolsScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // remember keeps the one SpeakerCore.get result for as long as this composable stays in the
    // composition.
    val core = remember { SpeakerCore.get(ctx) }
    // Collecting the status flow as state makes every emission recompose the screen, which
    // recomputes report below.
    val st by StatusHub.status.collectAsState()
    // Prefilled with a sample that has both an amount and a balance, so Parse shows every field
    // without any typing.
    var sample by remember { mutableStateOf("You have received Rs. 1,500 from Hari Thapa. Available balance Rs 12,000") }
    var result by remember { mutableStateOf<String?>(null) }
    // A snapshot taken once, not a live view: new log entries appear only after Refresh or Clear
    // reassigns log.
    var log by remember { mutableStateOf(DebugLog.recent()) }
    // Not remembered, so it always reflects the latest st and prefs values at recomposition time.
    val report = diagnosticsText(ctx, core, st)
    SubScreen("Diagnostics and tools", onBack) { pad ->
        Column(Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Status", style = MaterialTheme.typography.titleSmall)
                    Text(report, style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = {
                            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            cm.setPrimaryClip(ClipData.newPlainText("Speaker diagnostics", report))
                        }) { Text("Copy") }
                        OutlinedButton(onClick = {
                            val i = Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, report), "Share diagnostics")
                            ctx.startActivity(i)
                        }) { Text("Share") }
                        // Asks the speech engine to reload, for when the status report shows
                        // speech not ready or the wrong locale.
                        OutlinedButton(onClick = { core.engine.reload() }) { Text("Reload speech") }
                    }
                }
            }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Parser playground", style = MaterialTheme.typography.titleSmall)
                    Text(
                        "Paste any payment notification or SMS to see how the app reads it, and hear the result. Nothing is saved.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    OutlinedTextField(value = sample, onValueChange = { sample = it }, modifier = Modifier.fillMaxWidth(), minLines = 3)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Parses the current sample against the saved contacts. A null result
                        // gives the not-recognised message. The filter checks use a lowercased
                        // copy, while Balance.parse gets the original text.
                        Button(onClick = {
                            val payment = PaymentParser.parse("playground", sample, core.contacts)
                            val lower = sample.lowercase()
                            result = if (payment == null) {
                                "Not recognised: no amount, or no clear sent/received wording."
                            } else buildString {
                                appendLine("Amount: ${payment.amount}")
                                appendLine("Direction: ${payment.direction}")
                                appendLine("Bank or wallet: ${payment.source ?: "unknown"}")
                                appendLine("Person: ${payment.person ?: "none"}")
                                appendLine("Balance: ${Balance.parse(sample) ?: "none"}")
                                // Each label survives only when its check is true. For example,
                                // text that has OTP wording and also a blocked word yields "looks
                                // like an OTP, contains a blocked word". These filters are only
                                // reported: the sentence below is still composed either way.
                                val blocked = listOfNotNull(
                                    "failed or pending wording".takeIf { TextRules.isFailed(lower) },
                                    "looks like an OTP".takeIf { TextRules.isOtp(lower) },
                                    "looks like a promotion".takeIf { TextRules.isPromo(lower) },
                                    "contains a blocked word".takeIf { TextRules.containsAny(lower, core.prefs.blockedWords) },
                                )
                                appendLine("Filters: ${if (blocked.isEmpty()) "would be announced" else blocked.joinToString(", ")}")
                                // The balance is passed in only when sayBalance is on, matching
                                // what would be spoken. Otherwise Extras carries null even when
                                // the text contains a balance.
                                append("Sentence: " + Announcer.compose(payment, core.prefs.speechOptions(), Extras(balance = if (core.prefs.sayBalance) Balance.parse(sample) else null)))
                            }
                        }) { Text("Parse") }
                        // Parses the sample again instead of reusing the Parse result, so it
                        // speaks the current text even when Parse was never pressed. Unrecognised
                        // text produces no sound and no message. Announcer.compose is called here
                        // without an Extras argument, unlike in the Parse preview.
                        OutlinedButton(onClick = {
                            val payment = PaymentParser.parse("playground", sample, core.contacts)
                            if (payment != null) core.engine.speak(Announcer.compose(payment, core.prefs.speechOptions()))
                        }) { Text("Speak") }
                    }
                    // Shown only after the first Parse. It keeps showing the old result after the
                    // text is edited, until Parse is pressed again.
                    result?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Not announced (since the app started)",
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = { log = DebugLog.recent() }) { Text("Refresh") }
                // Clears the shared DebugLog and the local snapshot together, so the list empties
                // at once without needing Refresh.
                TextButton(onClick = { DebugLog.clear(); log = emptyList() }) { Text("Clear") }
            }
            // The hint appears only when the snapshot is empty, which includes right after Clear.
            if (log.isEmpty()) {
                Text(
                    "Nothing ignored yet. If a payment is silent, come back after it arrives to see why.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Renders the entries in the order DebugLog.recent returned them. Each card shows the
            // reason first, then the time relative to now and the package, then the notification
            // text.
            log.forEach { e ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(e.reason, style = MaterialTheme.typography.titleSmall)
                        Text(
                            DateUtils.getRelativeTimeSpanString(e.time).toString() + " · " + e.pkg,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        Text(e.text, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
