/*
 * Builds two private pieces of the home screen: a tip row tinted for a tertiary container, and a
 * row of chips that each ask SpeakerCore to speak a summary for one Period. The chip row takes its
 * CoroutineScope, SpeakerCore and HapticFeedback from the caller, so the caller owns the coroutine
 * lifetime.
 */
package com.caltevio.speaker.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp
import com.caltevio.speaker.core.Period
import com.caltevio.speaker.service.SpeakerCore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * As a ColumnScope extension it can only be placed inside a Column, and the caller passes in the
 * ColorScheme rather than it being read here.
 */
@Composable
private fun ColumnScope.TipRow(cs: ColorScheme) {
    Row(
        Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The null content description marks the star as decorative for accessibility services.
        Icon(Icons.Default.Star, null, tint = cs.onTertiaryContainer)
        Text("Tip: set a daily goal in Settings and the speaker will cheer when you reach it.",
            color = cs.onTertiaryContainer, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * As a LazyItemScope extension it is meant to be emitted inside a lazy list item.
 */
@Composable
private fun LazyItemScope.SummaryRow(scope: CoroutineScope, core: SpeakerCore, haptic: HapticFeedback) {
    SectionLabel("Hear a summary")
    // The remembered scroll state keeps all four chips reachable on narrow screens and holds the
    // offset across recompositions. On a click, launch returns at once, so buzz runs without
    // waiting for speakSummary to finish.
    Row(Modifier.padding(top = 8.dp).horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // One chip per period: speaks its summary, then gives haptic feedback
        listOf("Today" to Period.DAY, "7 days" to Period.WEEK, "This month" to Period.MTD, "30 days" to Period.MONTH)
            .forEach { (s, p) -> AssistChip(onClick = { scope.launch { speakSummary(core, p) }; buzz(core, haptic) }, label = { Text(s) }, leadingIcon = { Icon(Icons.Default.PlayArrow, null) }, shape = RoundedCornerShape(50)) }
    }
}
