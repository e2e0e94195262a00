/*
 * Drives SpeechEngine under Robolectric's ShadowTextToSpeech, which never calls onInit by itself:
 * each test calls it through the shadow. A payment handled by SpeakerCore while the engine is still
 * starting is spoken once it is up, repeated as Prefs.repeatTimes says; an engine that fails to
 * start takes no text and says why; a language without its voice speaks with the nearest one.
 */
package com.caltevio.speaker.core

import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.caltevio.speaker.AppTestRunner
import com.caltevio.speaker.service.SpeakerCore
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(AppTestRunner::class)
class SpeechEngineTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** The engine SpeechEngine built last, brought up (or failed) through its listener. */
    private fun init(status: Int) = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).also {
        it.onInitListener.onInit(status)
    }

    @Test
    fun paymentWaitsForTheEngineThenIsSpokenRepeatTimes() = runBlocking {
        // App.onCreate has warmed the engine up; it is still starting when the payment comes.
        val core = SpeakerCore.get(app)
        core.prefs.repeatTimes = 2
        core.handle("com.f1soft.esewa", "You have received Rs 4,321 from Gita Karki via eSewa.")

        val said = init(TextToSpeech.SUCCESS).spokenTextList
        val spoken = core.db.payments().search("", "", 0L, 1).first().spoken
        assertEquals(listOf(spoken, spoken), said)
    }

    @Test
    fun engineThatFailsToStartTakesNoTextAndSaysWhy() {
        StatusHub.update { copy(lastError = null) }
        val engine = SpeechEngine(app, Prefs(app))
        engine.warmUp()
        val tts = init(TextToSpeech.ERROR)

        assertFalse(engine.speak("Rs 500 received"))
        assertTrue(tts.spokenTextList.isEmpty())
        val st = StatusHub.status.value
        assertFalse(st.ttsReady)
        assertTrue(st.lastError!!.contains("couldn't start"))
    }

    @Test
    fun languageWithoutItsVoiceSpeaksWithTheNearestAndSaysSo() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("hi-IN"))
        val engine = SpeechEngine(app, Prefs(app).apply { lang = "tmg" })   // Tamang speaks Nepali
        engine.warmUp()
        val tts = init(TextToSpeech.SUCCESS)

        assertTrue(StatusHub.status.value.nepaliVoiceMissing)
        assertEquals("hi-IN", StatusHub.status.value.activeLocale)
        assertTrue(engine.speak("रु ५०० आयो"))
        assertEquals(Locale.forLanguageTag("hi-IN"), tts.currentLanguage)

        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("ne-NP"))
        engine.reload()
        init(TextToSpeech.SUCCESS)
        assertFalse(StatusHub.status.value.nepaliVoiceMissing)
        assertEquals("ne-NP", StatusHub.status.value.activeLocale)
    }
}
