/*
 * Builds the home screen by collecting the status, enabled and mute flows, the last three payments
 * and the preferences, then handing them all to homeScreenItems inside a lazy column. The small
 * pieces of UI state (tested, testError, menu, lang) live here and are passed down so the list
 * items can read and change them. homeScreenBuzz plays a long-press haptic only when the haptics
 * preference is on.
 */
package com.caltevio.speaker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import com.caltevio.speaker.core.Live
import com.caltevio.speaker.core.StatusHub
import com.caltevio.speaker.rememberResumeTick
import com.caltevio.speaker.service.SpeakerCore
import kotlinx.coroutines.delay

@Composable
fun HomeScreen(core: SpeakerCore) {
    val ctx = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // tick changes on resume so the problem list and language are re-read
    val tick = rememberResumeTick()
    val st = StatusHub.status.collectAsState()
    val enabled = Live.enabled.collectAsState()
    val mutedUntil = Live.mutedUntil.collectAsState()
    // Keyed on core so the payments flow is created once per core instead of on every
    // recomposition; the list stays empty until the first emission.
    val last3 = remember(core) { core.db.payments().last3() }
        .collectAsState(initial = emptyList())
    // Recomputed only when the status, the resume tick or the enabled flag changes, so a resume
    // re-checks problems even if the status is unchanged.
    val issues = remember(st.value, tick, enabled.value) { problems(ctx, st.value) }
    val tested = remember { mutableStateOf(false) }
    val testError = remember { mutableStateOf<String?>(null) }
    // refreshed on resume
    val lang = remember(tick) { mutableStateOf(core.prefs.lang) }
    // whether the menu is open
    val menu = remember { mutableStateOf(false) }
    val now = System.currentTimeMillis()
    // Evaluated only when this recomposes, so an unset mute of 0 always reads as not muted.
    val muted = mutedUntil.value > now
    val cs = MaterialTheme.colorScheme

    // the "tested" confirmation resets itself after a short delay
    LaunchedEffect(tested.value) {
        // Resetting to false re-keys the effect, and that second run does nothing.
        if (tested.value) { delay(1800); tested.value = false }
    }

    LazyColumn(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Passes the column's LazyListScope along as this, so homeScreenItems can add items to it.
        homeScreenItems(core, cs, muted, issues, enabled, last3, ctx, st, haptic, tested, testError, menu, mutedUntil, scope, lang, this)
    }
}

private fun homeScreenBuzz(core: SpeakerCore, haptic: HapticFeedback) {
    // respects the user's haptics setting
    if (core.prefs.haptics) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
}
