/*
 * Shows one setup check as an outlined card around CheckCardContent. The card's state string
 * gives the check's place in the list and its state: done, problem or to confirm.
 */
package com.caltevio.speaker.setup

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback

/**
 * The state string becomes the card's state description, so a screen reader hears, for example,
 * "2 of 6, problem".
 */
@Composable
internal fun CheckItem(
    check: Check,
    checks: List<Check>,
    onConfirm: (Check, Boolean) -> Unit,
    haptic: HapticFeedback,
) {
    val state = when (check.ok) {
        true -> "done"
        false -> "problem"
        null -> "to confirm"
    }
    OutlinedCard(Modifier.fillMaxWidth()) {
        CheckCardContent("${checks.indexOf(check) + 1} of ${checks.size}, $state", check, onConfirm, haptic)
    }
}
