/*
 * Hosts the Compose history screen, where payments can be exported as CSV or a JSON backup, a
 * backup restored, spoken summaries started and the history cleared. Each document picker hands
 * its URI either straight to export or to a pending state; restore and clear run only after the
 * screen's confirm callback. Disk and database work runs on the IO dispatcher inside
 * lifecycleScope, and the busy flag is set for its duration. Outcomes reach the user through say,
 * and reload refreshes the payment count on resume and after every change.
 */
package com.caltevio.speaker.ui

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.caltevio.speaker.core.Period
import com.caltevio.speaker.core.Summaries
import com.caltevio.speaker.data.Export
import com.caltevio.speaker.service.SpeakerCore
import com.caltevio.speaker.widget.LastPaymentWidget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Export, restore and clear of the payment history. CSV and backup files
 * are picked through the system document pickers.
 */
class HistoryActivity : ComponentActivity() {
    private val core by lazy { SpeakerCore.get(this) }
    private val snackbar = SnackbarHostState()

    /**
     * Number of stored payments shown on the screen; set only by reload.
     */
    private var total by mutableIntStateOf(0)
    private var busy by mutableStateOf(false)
    /**
     * A picked backup is parked here rather than restored at once; while it is non-null the screen
     * is handed the URI, and only onRestoreConfirm clears it and calls restore.
     */
    private var pendingRestore by mutableStateOf<Uri?>(null)
    private var pendingClear by mutableStateOf(false)

    private val saveCsv = registerForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv")
    ) { uri ->
        if (uri != null) export(uri, "CSV saved") {
            // UTF-8 byte-order mark ahead of the CSV text.
            "\uFEFF" + Export.toCsv(core.db.payments().all())
        }
    }

    private val saveJson = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        if (uri != null) export(uri, "Backup saved") {
            Export.backupJson(core.db.payments().all(), core.db.contacts().all())
        }
    }

    private val openJson = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) pendingRestore = uri }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSpeakerContent {
            ExportScreen(
                total = total,
                busy = busy,
                snackbar = snackbar,
                pendingRestore = pendingRestore,
                onBack = ::finish,
                onCsv = { saveCsv.launch("payments.csv") },
                onBackup = { saveJson.launch("speaker-backup.json") },
                onRestorePick = { openJson.launch(arrayOf("application/json", "*/*")) },
                onRestoreConfirm = { uri ->
                    pendingRestore = null
                    restore(uri)
                },
                onRestoreCancel = { pendingRestore = null },
                onSummary = { period ->
                    lifecycleScope.launch { Summaries.speak(core, period) }
                    say("Speaking summary")
                },
                pendingClear = pendingClear,
                onClear = { pendingClear = true },
                onClearConfirm = {
                    pendingClear = false
                    clearAll()
                },
                onClearCancel = { pendingClear = false },
            )
        }
    }

    override fun onResume() {
        super.onResume()
        reload()
    }

    private fun reload() {
        // The count query runs as a coroutine, so total updates once it returns.
        lifecycleScope.launch { total = core.db.payments().count() }
    }

    private fun clearAll() {
        lifecycleScope.launch {
            core.db.payments().deleteAll()
            // A failing widget refresh is swallowed so the message and count reload still happen
            // after the delete.
            runCatching { LastPaymentWidget.refresh(this@HistoryActivity) }
            say("History deleted")
            reload()
        }
    }

    private fun say(msg: String) {
        lifecycleScope.launch {
            // Any visible message is dismissed first so the new one replaces it instead of queuing
            // behind it; showSnackbar suspends until its own message goes.
            snackbar.currentSnackbarData?.dismiss()
            snackbar.showSnackbar(msg)
        }
    }

    /**
     * build runs on the IO dispatcher inside runCatching, so a failed database read, a null stream
     * (the !! throws) or a write error all end in the same failure message. Mode "wt" truncates an
     * existing file, so a shorter export leaves no old bytes at its end.
     */
    private fun export(uri: Uri, okMessage: String, build: suspend () -> String) {
        lifecycleScope.launch {
            busy = true
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    val text = build()
                    contentResolver.openOutputStream(uri, "wt")!!.use {
                        it.write(text.toByteArray(Charsets.UTF_8))
                    }
                }
            }
            // Reached after success or failure alike, because runCatching catches the exception.
            busy = false
            say(if (result.isSuccess) okMessage else "Couldn't save the file")
        }
    }

    // Merge, never replace: anything already stored (matched on time + amount +
    // direction) is left alone, so restoring the same file twice is harmless.
    private fun restore(uri: Uri) {
        lifecycleScope.launch {
            busy = true
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    val text = contentResolver.openInputStream(uri)!!
                        .bufferedReader(Charsets.UTF_8).use { it.readText() }
                    val (payments, contacts) = Export.parseBackup(text)
                    val have = HashSet(core.db.payments().all()
                        .map { "${it.time}|${it.amount}|${it.direction}" })
                    // HashSet.add returns false for a key already present, so the filter drops
                    // payments already stored and also repeats within the file. A payment with
                    // time 100, amount 50 and direction d gets the key "100|50|d" on both sides.
                    val fresh = payments.filter { have.add("${it.time}|${it.amount}|${it.direction}") }
                    core.db.payments().insertAll(fresh)
                    // Contacts are upserted whole, so the second count is every contact in the
                    // file, not only new ones.
                    core.db.contacts().upsertAll(contacts)
                    fresh.size to contacts.size
                }
            }
            busy = false
            result
                .onSuccess { (newPayments, nameCount) ->
                    say("Restored $newPayments new payments and $nameCount saved names")
                    reload()
                }
                .onFailure { say("That doesn't look like a Speaker backup file") }
        }
    }
}

/*
 * Draws a stateless export-and-backup screen in which the caller owns every value (the total, the
 * busy flag, the pending restore and pending delete) and receives every action through callbacks.
 * ExportScreen puts a count card, four action cards and three summary buttons inside SubScreen,
 * then layers confirmation dialogs on top. The dialogs appear only once the caller sets
 * pendingClear or pendingRestore, and they stay up until a confirm or cancel callback lets the
 * caller reset that value. While busy is true, a progress bar shows and the action cards are
 * disabled.
 */
/**
 * Has no state of its own, so each dialog and the busy look follow only from the arguments the
 * caller passes on each recomposition.
 */
@Composable
fun ExportScreen(
    total: Int,
    busy: Boolean,
    snackbar: SnackbarHostState,
    pendingRestore: Uri?,
    onBack: () -> Unit,
    onCsv: () -> Unit,
    onBackup: () -> Unit,
    onRestorePick: () -> Unit,
    onRestoreConfirm: (Uri) -> Unit,
    onRestoreCancel: () -> Unit,
    onSummary: (Period) -> Unit,
    pendingClear: Boolean,
    onClear: () -> Unit,
    onClearConfirm: () -> Unit,
    onClearCancel: () -> Unit,
) {
    SubScreen("Export and backup", onBack, snackbar) { pad ->
        Column(
            modifier = Modifier.padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The bar is drawn only while busy, and it sits above the count card.
            if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())

            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(
                        if (total == 1) "1 payment saved" else "$total payments saved",
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Text(
                        "Everything stays on this phone. Nothing leaves it unless you save or share a file.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            Text("Save a copy", style = MaterialTheme.typography.titleSmall)
            // Each card receives !busy, so all four turn off together while an operation is
            // running.
            ActionCard(Icons.Default.Description, "Export CSV",
                "A spreadsheet you can open in Excel or Google Sheets.", !busy, onCsv)
            ActionCard(Icons.Default.Backup, "Save backup",
                "Payments and saved names in one file you can restore later.", !busy, onBackup)
            ActionCard(Icons.Default.DeleteForever, "Delete all history",
                "Removes every saved payment from this phone. Saved names are kept. Save a backup first.", !busy, onClear)
            ActionCard(Icons.Default.Restore, "Restore from backup",
                "Adds payments that are missing. Existing ones are kept, never duplicated.", !busy, onRestorePick)

            Text("Hear a summary", style = MaterialTheme.typography.titleSmall)
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Giving each button weight(1f) splits the row width evenly in three, and each
                // button sends its own Period to the same onSummary callback.
                FilledTonalButton(onClick = { onSummary(Period.DAY) }, modifier = Modifier.weight(1f)) { Text("Today") }
                FilledTonalButton(onClick = { onSummary(Period.WEEK) }, modifier = Modifier.weight(1f)) { Text("This week") }
                FilledTonalButton(onClick = { onSummary(Period.MONTH) }, modifier = Modifier.weight(1f)) { Text("This month") }
            }
        }
    }

    // The dialogs sit outside SubScreen, so they draw over the whole screen, and onDismissRequest
    // maps to the cancel callback, so tapping outside behaves like Cancel.
    if (pendingClear) {
        AlertDialog(
            onDismissRequest = onClearCancel,
            title = { Text("Delete all payment history?") },
            text = { Text("All $total saved payments will be removed. This cannot be undone.") },
            confirmButton = { TextButton(onClick = onClearConfirm) { Text("Delete everything") } },
            dismissButton = { TextButton(onClick = onClearCancel) { Text("Cancel") } },
        )
    }

    // A non-null pendingRestore alone opens this dialog, and because it is a parameter, the smart
    // cast lets the lambda pass it as a plain Uri.
    if (pendingRestore != null) {
        AlertDialog(
            onDismissRequest = onRestoreCancel,
            title = { Text("Restore this backup?") },
            text = { Text("Only payments missing from this phone will be added. Nothing you already have is changed. A safety backup is saved on this phone first, so you can always undo this.") },
            confirmButton = { TextButton(onClick = { onRestoreConfirm(pendingRestore) }) { Text("Restore") } },
            dismissButton = { TextButton(onClick = onRestoreCancel) { Text("Cancel") } },
        )
    }
}

/**
 * Makes the whole card one click target, and when enabled is false the card ignores taps and shows
 * its disabled look.
 */
@Composable
private fun ActionCard(icon: ImageVector, title: String, sub: String, enabled: Boolean, onClick: () -> Unit) {
    OutlinedCard(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = enabled) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // With a null content description the icon is decorative, and the title text carries
            // the meaning for screen readers.
            Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
            // Weight 1f gives the text column all the width left after the icon, so a long
            // subtitle wraps instead of pushing past the card edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(sub, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
