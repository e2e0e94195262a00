/*
 * The setup wizard as the status card opens it: with notification access off that check is a
 * problem and Fix next opens the listener settings; a confirmed maker's step stays done when the
 * wizard opens again.
 */
package com.caltevio.speaker.setup

import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.caltevio.speaker.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import com.caltevio.speaker.AppTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class SetupWizardActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<SetupWizardActivity>()

    private fun state(s: String) = SemanticsMatcher("state ends with $s") {
        it.config.getOrNull(SemanticsProperties.StateDescription)?.endsWith(", $s") == true
    }

    /** The device maker's step under Robolectric (Brand.OTHER), scrolled into view. */
    private fun makerStep() = "Battery: Unrestricted".also {
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(it))
    }

    @Test
    fun accessOffIsAProblemAndFixNextOpensListenerSettings() {
        rule.onNodeWithText("Notification access").assert(state("problem"))
        rule.onNodeWithText("Notification access is off, so payments can't be read.").assertExists()
        rule.onNodeWithText("Fix next").performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
            shadowOf(rule.activity).nextStartedActivity.action)
    }

    @Test
    fun confirmedMakerStepStaysDone() {
        rule.onNodeWithText(makerStep()).assert(state("to confirm"))
        rule.onNodeWithText(rule.activity.getString(R.string.did_it)).performClick()
        rule.onNodeWithText(makerStep()).assert(state("done"))
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText(makerStep()).assert(state("done"))
    }
}
