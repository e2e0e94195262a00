/*
 * Home-screen click handlers and small composables for the speaker app. Each button handler does
 * its action through SpeakerCore, its engine or Muter, then calls buzz for haptic feedback. Dialog
 * and menu visibility, the test flag and the test error live in Compose state objects that the
 * caller owns and passes in. The helpers only read and write that state.
 */
package com.caltevio.speaker.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp
import com.caltevio.speaker.core.AnnounceRules
import com.caltevio.speaker.data.PaymentEntity
import com.caltevio.speaker.service.Muter
import com.caltevio.speaker.service.SpeakerCore

/**
 * Speaks only when the status reports ttsReady. Success marks the test as done and clears any
 * earlier error. Otherwise it shows the status's lastError, or a fixed message when that is null.
 */
private fun testSpeakClick(
    core: SpeakerCore,
    st: State<SpeakerStatus>,
    tested: MutableState<Boolean>,
    testError: MutableState<String?>,
    haptic: HapticFeedback,
) {
    if (status(st).ttsReady) {
        core.testSpeak()
        setTested(tested, true)
        setTestError(testError, null)
        buzz(core, haptic)
    } else {
        setTestError(
            testError,
            status(st).lastError ?: "The speech engine isn't ready yet.",
        )
    }
}

private fun speakLastClick(core: SpeakerCore, last3: State<List<PaymentEntity>>, haptic: HapticFeedback) {
    // Callers must pass a non-empty list, since first() throws on an empty one.
    core.engine.speak(lastPayments(last3).first().spoken)
    buzz(core, haptic)
}

private fun stopClick(core: SpeakerCore, haptic: HapticFeedback) {
    core.engine.stop()
    buzz(core, haptic)
}

private fun resumeMuteClick(ctx: Context, core: SpeakerCore, haptic: HapticFeedback) {
    Muter.resume(ctx)
    buzz(core, haptic)
}

private fun openMenuClick(menu: MutableState<Boolean>) {
    setMenuOpen(menu, true)
}

private fun closeMenuClick(menu: MutableState<Boolean>) {
    setMenuOpen(menu, false)
}

@Composable
private fun ColumnScope.muteMenuContent(
    ctx: Context,
    core: SpeakerCore,
    haptic: HapticFeedback,
    menu: MutableState<Boolean>,
) {
    // Durations are in milliseconds; for example, "2 hours" is 2 × 60 × 60,000 = 7,200,000.
    val options = listOf(
        "30 minutes" to 30 * 60_000L,
        "1 hour" to 60 * 60_000L,
        "2 hours" to 2 * 60 * 60_000L,
        "4 hours" to 4 * 60 * 60_000L,
    )

    // Every mute option closes the menu after muting, so the dropdown never stays open.
    fun muteFor(until: Long) {
        Muter.muteUntil(ctx, until)
        setMenuOpen(menu, false)
        buzz(core, haptic)
    }
    options.forEach { (label, ms) ->
        androidx.compose.material3.DropdownMenuItem(
            text = { Text(label) },
            onClick = { muteFor(System.currentTimeMillis() + ms) },
        )
    }
    androidx.compose.material3.DropdownMenuItem(
        text = { Text("Until tomorrow morning") },
        onClick = { muteFor(AnnounceRules.muteUntilMorning(System.currentTimeMillis())) },
    )
    androidx.compose.material3.DropdownMenuItem(
        text = { Text("Forever (until I turn it off)") },
        onClick = { muteFor(Long.MAX_VALUE) },
    )
}

@Composable
private fun AnimatedVisibilityScope.speakingLabel(cs: ColorScheme) {
    Text(
        "Speaking…",
        modifier = Modifier.padding(top = 8.dp),
        style = MaterialTheme.typography.labelMedium,
        color = cs.primary,
    )
}

@Composable
private fun LazyItemScope.softCardItem(cs: ColorScheme) {
    // Full-width tertiary-container card inside a lazy list item.
    SoftCard(
        modifier = Modifier.fillMaxWidth(),
        color = cs.tertiaryContainer,
    ) {
        softCardContent(cs)
    }
}
