/*
 * Two private composables build parts of a home screen: a scrollable row of language chips and a
 * card with a test-sound button. Both share the SpeakerCore and a HapticFeedback. The language row
 * saves the chosen code to prefs, updates the caller's MutableState and reloads the engine. The
 * test card reads SpeakerStatus to decide whether to speak or to report an error through
 * testError.
 */
package com.caltevio.speaker.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp
import com.caltevio.speaker.service.SpeakerCore
import com.caltevio.speaker.service.SpeakerStatus

@Composable
private fun LanguageItem(core: SpeakerCore, lang: MutableState<String>, haptic: HapticFeedback) {
    SectionLabel("Language")
    // horizontalScroll lets the four chips run past the screen edge on narrow displays instead of
    // being squeezed.
    Row(
        Modifier
            .padding(top = 8.dp)
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Each pair maps the stored code to its visible label; "mix" is the code saved for the
        // combined Nepali and English option.
        val langs = listOf("mix" to "Nepali + English", "ne" to "Nepali", "en" to "English", "hi" to "Hindi")
        langs.forEach { (code, label) ->
            val selected = lang.value == code
            // Selection is recomputed from lang.value on each recomposition, so setting it in the
            // click handler moves the highlight. Prefs are written before core.engine.reload() is
            // called.
            FilterChip(
                selected = selected,
                onClick = {
                    core.prefs.setLang(code)
                    lang.value = code
                    core.engine.reload()
                    buzz(core, haptic)
                },
                label = { Text(label) },
                shape = RoundedCornerShape(50)
            )
        }
    }
}

@Composable
private fun TestItem(st: State<SpeakerStatus>, core: SpeakerCore, haptic: HapticFeedback, testError: MutableState<String?>) {
    SoftCard(Modifier.fillMaxWidth()) {
        EmptyState(
            Icons.Default.Notifications,
            "Waiting for your first payment",
            "When an eSewa, Khalti or bank payment arrives, you'll hear it and see it here."
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                LogoStrip(size = 40.dp)
            FilledTonalButton(onClick = {
                when {
                    // Only a ready engine is asked to speak and buzz. Otherwise lastError, or a
                    // fixed message when it is null, goes into testError for the caller to show.
                    st.value.ttsReady -> {
                        core.testSpeak()
                        buzz(core, haptic)
                    }
                    else -> testError.value = st.value.lastError ?: "The speech engine isn't ready yet."
                }
            }) {
                Text("Make a test sound")
            }
            }
        }
    }
}
