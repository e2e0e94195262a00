/*
 * Diagnostics and tools (ToolsActivity): the parser playground parses and speaks a pasted text,
 * and a notification the core filtered out shows in the ignored list with its reason.
 */
package com.caltevio.speaker.ui

import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.caltevio.speaker.AppTestRunner
import com.caltevio.speaker.service.DebugLog
import com.caltevio.speaker.service.SpeakerCore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(AppTestRunner::class)
class ToolsActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<ToolsActivity>()

    /**
     * A getter, so the core is fetched from the activity that the rule has already launched.
     */
    private val core get() = SpeakerCore.get(rule.activity)

    @Test
    fun parseShowsTheFieldsAndSpeakSpeaksTheSentence() {
        core.engine.warmUp()
        // warmUp creates the TextToSpeech instance; its Robolectric shadow is taken here so the
        // init listener can be fired by hand with SUCCESS.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)

        // The text field is the only node with a set-text action.
        rule.onNode(hasSetTextAction())
            .performTextReplacement("You have received Rs. 2,750 from Sita Rai via Khalti. Available balance Rs 8,000")
        rule.onNodeWithText("Parse").performScrollTo().performClick()
        // The result node's text is joined and split into lines; the last line is the sentence,
        // which is left out here and compared after Speak.
        val shown = rule.onNodeWithText("Amount:", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].joinToString().lines()
        // "Rs. 2,750" and "Rs 8,000" come out as the doubles 2750.0 and 8000.0, with the grouping
        // comma dropped.
        assertEquals(listOf("Amount: 2750.0", "Direction: IN", "Bank or wallet: Khalti", "Person: Sita Rai",
            "Balance: 8000.0", "Filters: would be announced"), shown.dropLast(1))

        rule.onNodeWithText("Speak").performScrollTo().performClick()
        // Waits for the click's work to settle before the shadow's last spoken text is read.
        rule.waitForIdle()
        // sayBalance is off by default, so Parse's sentence is the one Speak says.
        assertEquals(shown.last(), "Sentence: " + tts.lastSpokenText)
    }

    @Test
    fun filteredNotificationShowsInTheIgnoredListWithItsReason() {
        // Clearing the log means the ignored list shows only this test's notification.
        DebugLog.clear()
        // "canteen" occurs in the text handled below, so the core filters that notification out.
        core.prefs.blockedWords = "canteen"
        runBlocking { core.handle("com.f1soft.esewa", "You have received Rs. 500 from Ram Thapa for canteen") }

        rule.onNodeWithText("Refresh").performScrollTo().performClick()
        rule.onNodeWithText("Contains one of your blocked words").performScrollTo().assertExists()
        // Each ignored row names the source package after a middle dot.
        rule.onNodeWithText("· com.f1soft.esewa", substring = true).assertExists()

        rule.onNodeWithText("Clear").performClick()
        // After Clear, the list shows its empty-state text.
        rule.onNodeWithText("Nothing ignored yet", substring = true).assertExists()
    }
}
