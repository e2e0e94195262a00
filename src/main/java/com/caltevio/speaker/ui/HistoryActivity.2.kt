/*
 * Draws a stateless export-and-backup screen in which the caller owns every value (the total, the
 * busy flag, the pending restore and pending delete) and receives every action through callbacks.
 * ExportScreen puts a count card, four action cards and three summary buttons inside SubScreen,
 * then layers confirmation dialogs on top. The dialogs appear only once the caller sets
 * pendingClear or pendingRestore, and they stay up until a confirm or cancel callback lets the
 * caller reset that value. While busy is true, a progress bar shows and the action cards are
 * disabled.
 */
package com.caltevio.speaker.ui

import android.net.Uri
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.caltevio.speaker.core.Period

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
