/*
 * Starts the app under Robolectric, its host, as Android starts it from the manifest: App, then the
 * launcher activity, whose home screen's text is printed. Given -Dpkg and -Dtext, it then posts that
 * notification to PaymentListenerService and prints what was spoken and what was stored.
 * Run it with the README's start command; it is not part of the test suite.
 */
package com.caltevio.speaker

import android.app.Notification
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.caltevio.speaker.service.PaymentListenerService
import com.caltevio.speaker.service.SpeakerCore
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(AppTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun screen(title: String) {
        rule.waitForIdle()
        println("== $title")
        rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
            .forEach { println("  $it") }
    }

    @Test fun start() {
        screen("Home screen")
        val pkg = System.getProperty("pkg") ?: return
        val text = System.getProperty("text") ?: return
        val core = SpeakerCore.get(rule.activity)
        // The device's speech engine comes up: Robolectric's stand-in needs its start reported.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        val n = Notification.Builder(rule.activity, "payments").setContentText(text).build()
        Robolectric.setupService(PaymentListenerService::class.java).onNotificationPosted(
            StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, System.currentTimeMillis()))
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end && runBlocking { core.db.payments().count() } == 0) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
        println("== Posted from $pkg: $text")
        println("== Spoken")
        tts.spokenTextList.forEach { println("  $it") }
        println("== Stored")
        runBlocking { core.db.payments().all() }.forEach { println("  $it") }
        screen("Home screen after the payment")
    }
}
