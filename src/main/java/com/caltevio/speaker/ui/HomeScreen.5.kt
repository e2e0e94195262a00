/*
 * Builds the home screen as a fixed sequence of lazy-list items: a header with a status pill,
 * today's summary, a status card, speaker controls, quick actions, language, and recent payments.
 * Shared state arrives as State and MutableState holders, so each item reads current values and
 * the controls can write back test and menu flags.
 */
package com.caltevio.speaker.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import com.caltevio.speaker.data.PaymentEntity
import com.caltevio.speaker.service.SpeakerCore
import kotlinx.coroutines.CoroutineScope

private fun LazyListScope.homeScreenItems(
    core: SpeakerCore, cs: ColorScheme, muted: Boolean, issues: List<String>,
    enabled: State<Boolean>, last3: State<List<PaymentEntity>>, ctx: Context,
    st: State<RuntimeStatus>, haptic: HapticFeedback, tested: MutableState<Boolean>,
    testError: MutableState<Boolean>, menu: MutableState<Boolean>,
    mutedUntil: State<Long>, scope: CoroutineScope, lang: MutableState<String>
) {
    item {
        ScreenHeader("Robin's Speaker", "${greeting()} · World Edition 3.3.0") {
            // The branches are checked in order, so being off outranks being muted, and muted
            // outranks issues. For example, disabled and muted together show "Off".
            when { !enabled.value -> StatusPill("Off", cs.surfaceContainerHigh, cs.onSurfaceVariant)
                muted -> StatusPill("Muted", cs.tertiaryContainer, cs.onTertiaryContainer)
                issues.isNotEmpty() -> StatusPill("Needs attention", cs.errorContainer, cs.onErrorContainer)
                else -> StatusPill("● Live", cs.primaryContainer, cs.onPrimaryContainer) }
        }
    }
    item {
        // Passes the id of the first entry in last3, or null when that list is empty.
        TodayHero(core, last3.value.firstOrNull()?.id)
    }
    item {
        val ok = issues.isEmpty()
        SoftCard(
            // Status changes are announced politely to accessibility services.
            modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {
                liveRegion = LiveRegionMode.Polite
            },
            containerColor = if (ok) cs.surfaceContainerLow else cs.errorContainer) {
            SoftCardContent(ok, cs, ctx, issues, core)
        }
    }
    speakerControlsItem(muted, ctx, cs, st, core, haptic, last3, tested, testError, enabled, menu, mutedUntil)
    // The goal prompt appears only while dailyGoal is zero or negative.
    if (core.prefs.dailyGoal <= 0) dailyGoalPromptItem(cs)
    quickActionsItem(scope, core, haptic)
    languageItem(core, lang, haptic)
    recentSectionTitleItem()
    // An empty list shows the empty-state item in place of both the recent list and its footer.
    // The end item is added in either case.
    if (last3.value.isEmpty()) {
        emptyPaymentsItem(st, core, haptic, testError)
    } else {
        recentPaymentsItem(last3, cs, core)
        paymentsFooterItem(cs, ctx, last3)
    }
    listEndItem()
}
