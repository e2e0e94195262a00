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
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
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
     * is handed the URI, and only onConfirmRestore clears it and calls restore.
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
                snackbarHostState = snackbar,
                pendingRestore = pendingRestore,
                onBack = ::finish,
                onSaveCsv = { saveCsv.launch("payments.csv") },
                onSaveBackup = { saveJson.launch("speaker-backup.json") },
                onRestore = { openJson.launch(arrayOf("application/json", "*/*")) },
                onConfirmRestore = { uri ->
                    pendingRestore = null
                    restore(uri)
                },
                onDismissRestore = { pendingRestore = null },
                onSpeakSummary = { period ->
                    lifecycleScope.launch { Summaries.speak(core, period) }
                    say("Speaking summary")
                },
                pendingClear = pendingClear,
                onAskClear = { pendingClear = true },
                onConfirmClear = {
                    pendingClear = false
                    clearAll()
                },
                onDismissClear = { pendingClear = false },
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
                .onSuccess { (newPayments, names) ->
                    say("Restored $newPayments new payments and $names saved names")
                    reload()
                }
                .onFailure { say("That doesn't look like a Speaker backup file") }
        }
    }
}
