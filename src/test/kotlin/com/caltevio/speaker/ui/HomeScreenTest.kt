/*
 * The home screen as MainActivity shows it: today's card and the recent row after stored payments,
 * the Test tile, the Mute menu and Unmute, a language chip, and a recent payment spoken again when
 * tapped. The engine App.onCreate warms up is brought up through its ShadowTextToSpeech.
 */
package com.caltevio.speaker.ui

import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.caltevio.speaker.AppTestRunner
import com.caltevio.speaker.MainActivity
import com.caltevio.speaker.core.Fmt
import com.caltevio.speaker.data.PaymentEntity
import com.caltevio.speaker.service.SpeakerCore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(AppTestRunner::class)
class HomeScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var core: SpeakerCore
    private lateinit var tts: ShadowTextToSpeech

    @Before fun engineUp() {
        core = SpeakerCore.get(rule.activity)
        tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    /** Stores a received payment, then waits until the today card has counted [count] of them. */
    private fun store(count: Int, vararg pays: Pair<Double, String>) {
        runBlocking {
            pays.forEach { (amount, person) ->
                core.db.payments().insert(PaymentEntity(time = System.currentTimeMillis(), amount = amount,
                    direction = "IN", source = "eSewa", person = person, spoken = "Received from $person",
                    rawText = "", pkg = "com.f1soft.esewa", wasSpoken = true))
            }
        }
        rule.waitUntil(5_000) {
            rule.onAllNodesWithText("$count payments received").fetchSemanticsNodes().isNotEmpty()
        }
    }

    private fun scrollTo(text: String) =
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))

    @Test fun storedPaymentsShowTodaysTotalAndTheirRows() {
        store(2, 1000.0 to "Ram Sharma", 234.0 to "Sita Rai")
        // The headline total (the net below it reads the same while nothing was sent).
        rule.onAllNodesWithText(Fmt.money(1234.0)).onFirst().assertExists()
        scrollTo("Sita Rai")
        rule.onNodeWithText("Sita Rai").assertExists()
    }

    @Test fun testTileSpeaksThePreview() {
        scrollTo("Test")
        rule.onNodeWithText("Test").performClick()
        assertEquals(core.previewText(), tts.lastSpokenText)
    }

    @Test fun muteMenuMutesUntilATimeAndUnmuteEndsIt() {
        scrollTo("Mute")
        rule.onNodeWithText("Mute").performClick()
        rule.onNodeWithText("1 hour").performClick()
        rule.onNodeWithText("Muted until", substring = true).assertExists()
        rule.onNodeWithText("Unmute").performClick()
        rule.onNodeWithText("Muted until", substring = true).assertDoesNotExist()
        assertEquals(0L, core.prefs.mutedUntil)
    }

    @Test fun languageChipChangesPrefsLang() {
        scrollTo("Nepali")
        rule.onNodeWithText("Nepali").performClick()
        assertEquals("ne", core.prefs.lang)
    }

    @Test fun tappingARecentPaymentSpeaksItAgain() {
        store(2, 500.0 to "Hari Thapa", 20.0 to "Gita KC")
        scrollTo("Hari Thapa")
        rule.onNodeWithText("Hari Thapa").performClick()
        assertEquals("Received from Hari Thapa", tts.lastSpokenText)
    }
}
