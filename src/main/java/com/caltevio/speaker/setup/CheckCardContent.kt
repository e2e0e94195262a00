/*
 * Renders one setup check as a header row and, for checks that have not passed, a details section.
 * The header row holds a status icon chosen from the three-state ok flag, the title and an
 * optional confirm action. The details section shows the reason, any instructions and action
 * buttons. Data comes in through Check and the state string. User actions go out through
 * onConfirm, which gets the check and a Boolean, and through the check's own fix lambda.
 */
package com.caltevio.speaker.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.caltevio.speaker.R

// Content of the outlined card shown for a single setup check.
@Composable
internal fun ColumnScope.CheckCardContent(
    state: String,
    check: Check,
    onConfirm: (Check, Boolean) -> Unit,
    haptic: HapticFeedback,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Merging descendants makes the icon and title one accessibility node, with state as its
        // state description. The polite live region announces changes to it without interrupting
        // current speech.
        Row(
            modifier = Modifier.semantics(mergeDescendants = true) {
                stateDescription = state
                liveRegion = LiveRegionMode.Polite
            },
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // ok is a nullable Boolean: true shows a primary check mark, false an error icon and
            // null a tertiary info icon. The icons have no contentDescription, so the merged row's
            // state string carries the status.
            when (check.ok) {
                true -> Icon(
                    Icons.Filled.CheckCircle,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )

                false -> Icon(
                    Icons.Filled.Error,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.error,
                )

                null -> Icon(
                    Icons.Filled.Info,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.tertiary,
                )
            }
            Text(
                check.title,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
            )
            // Only a passing check that has instructions gets this button, which calls onConfirm
            // with true. A passing check without how has no action at all.
            if (check.ok == true && check.how != null) {
                TextButton(onClick = { onConfirm(check, true) }) {
                    Text(stringResource(R.string.confirm_cta))
                }
            }
        }
        // Both false and null results show the details; a passing check shows only the header row.
        if (check.ok != true) {
            Text(check.reason, style = MaterialTheme.typography.bodyMedium)
            check.how?.let {
                Text(
                    "How: $it",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // fix is an optional click handler, and no settings button is drawn when it is
                // null.
                check.fix?.let { fix ->
                    FilledTonalButton(onClick = fix) {
                        Text(stringResource(R.string.open_settings))
                    }
                }
                if (check.how != null) {
                    // This calls onConfirm with false, unlike the header button's true. It is the
                    // only action here that plays Confirm haptic feedback.
                    OutlinedButton(onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.Confirm)
                        onConfirm(check, false)
                    }) {
                        Text(stringResource(R.string.did_it))
                    }
                }
            }
        }
    }
}
