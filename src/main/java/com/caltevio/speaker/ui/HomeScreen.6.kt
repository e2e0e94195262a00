/*
 * Renders the home screen's status card body from a precomputed ok flag and issue list, reading
 * the last-notification timestamp from SpeakerCore preferences on each composition. When not ok,
 * the card switches to error colours and offers a button that opens SetupWizardActivity.
 */
package com.caltevio.speaker.ui

import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltevio.speaker.service.SpeakerCore
import com.caltevio.speaker.setup.SetupWizardActivity

// The status card's content: an icon badge, a title and detail text, the last notification time, and
// a setup button when something is wrong.
@Composable
internal fun ColumnScope.StatusContent(
        ok: Boolean,
        cs: ColorScheme,
        ctx: Context,
        issues: List<String>,
        core: SpeakerCore,
) {
        Row(
                modifier = Modifier.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
                // The badge swaps both background and foreground as a pair, primaryContainer with
                // onPrimaryContainer or error with onError, so the icon keeps contrast in either
                // state.
                IconBadge(
                        if (ok) Icons.Filled.Check else Icons.Filled.Warning,
                        40.dp,
                        if (ok) cs.primaryContainer else cs.error,
                        if (ok) cs.onPrimaryContainer else cs.onError,
                )
                // weight(1f) gives the text column all width left over after the badge and the
                // optional button, so long issue text wraps instead of pushing the button off the
                // row.
                Column(Modifier.weight(1f)) {
                        // The count comes straight from issues.size, so two issues read "2
                        // thing(s) can stop speech".
                        Text(
                                if (ok) "Listening for payments" else "${issues.size} thing(s) can stop speech",
                                style = MaterialTheme.typography.titleSmall,
                        )
                        // The first issue is shown whenever the list is non-empty, even if ok is
                        // true; only an empty list falls back to the screen-off line.
                        Text(
                                issues.firstOrNull() ?: "Speech works with the screen off.",
                                color = if (ok) cs.onSurfaceVariant else cs.onErrorContainer,
                                style = MaterialTheme.typography.bodySmall,
                        )
                        // The relative time span is computed against the current time during
                        // composition, so it only updates when this composable recomposes.
                        val lastNotifAt = core.prefs.lastNotifAt
                        // Only shown once a notification has been seen.
                        if (lastNotifAt > 0L) {
                                Text(
                                        "Last notification " + DateUtils.getRelativeTimeSpanString(lastNotifAt),
                                        color = if (ok) cs.onSurfaceVariant else cs.onErrorContainer,
                                        style = MaterialTheme.typography.labelSmall,
                                )
                        }
                }
                // The button appears only in the failing state.
                if (!ok) {
                        FilledTonalButton(
                                onClick = { ctx.startActivity(Intent(ctx, SetupWizardActivity::class.java)) },
                        ) { SetupButtonLabel() }
                }
        }
}

@Composable
private fun SetupButtonLabel() {

}
