/*
 * Export and backup (HistoryActivity): CSV export, backup then restore (merge) into a history
 * emptied by Delete all, and a spoken summary. Document pickers are answered through the
 * activity's shadow with a real file Uri.
 */
package com.caltevio.speaker.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.caltevio.speaker.AppTestRunner
import com.caltevio.speaker.data.PaymentEntity
import com.caltevio.speaker.service.SpeakerCore
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(AppTestRunner::class)
class HistoryActivityTest {
    /** Two stored payments before the activity starts. */
    @get:Rule(order = 0)
    val seed = object : ExternalResource() {
        // The lower rule order wraps the compose rule, so these rows exist before the activity's
        // first load.
        override fun before() {
            // No activity exists yet, so the core comes from the application context.
            val dao = SpeakerCore.get(ApplicationProvider.getApplicationContext()).db.payments()
            runBlocking { dao.insertAll(listOf(pay(1_000L, 500.0), pay(2_000L, 75.5))) }
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<HistoryActivity>()

    private val core get() = SpeakerCore.get(rule.activity)
    private val dao get() = core.db.payments()

    /**
     * Every row is an IN payment from Hari; only time and amount differ.
     */
    private fun pay(time: Long, amount: Double) = PaymentEntity(time = time, amount = amount, direction = "IN",
        source = "eSewa", person = "Hari", spoken = "Received $amount", rawText = "raw", pkg = "com.f1soft.esewa", wasSpoken = true)

    /**
     * Polls up to 300 times; each pass settles Compose, runs the main looper and sleeps 10 ms, and
     * the helper then fails naming what it waited for.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        repeat(300) {
            if (cond()) return
            rule.waitForIdle(); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
        }
        throw AssertionError("timed out: $what")
    }

    /**
     * Clicks a card that opens a document picker and answers the picker with [file]. The file's
     * streams are handed to the resolver directly: under JDK 17 Robolectric cannot close a
     * ParcelFileDescriptor's stream without --add-opens java.base/java.io.
     */
    private fun pick(card: String, file: File) {
        val uri = Uri.fromFile(file)
        shadowOf(rule.activity.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
        click(card)
        rule.waitForIdle()
        // The card started the picker for a result; the shadow pops that intent so the answer can
        // be matched to it.
        val started = shadowOf(rule.activity).nextStartedActivityForResult.intent
        // Answers as a picker would: RESULT_OK with the chosen Uri as the intent's data.
        shadowOf(rule.activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
    }

    /** A semantics click: a snackbar over the card's place does not take it. */
    private fun click(text: String) =
        rule.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /**
     * runCatching turns a failed assertExists into false so the check can be polled; the text may
     * be part of a longer one.
     */
    private fun shown(text: String) = runCatching { rule.onNodeWithText(text, substring = true).assertExists() }.isSuccess

    @Test
    fun exportCsvWritesHeaderAndOneLinePerPayment() {
        val file = File(rule.activity.cacheDir, "payments.csv")
        pick("Export CSV", file)
        waitFor("CSV saved") { shown("CSV saved") }
        // trimEnd drops the trailing line break, so lines() yields no empty last entry.
        val lines = file.readText().trimEnd().lines()
        // The header starts with U+FEFF, a byte order mark, before the column names.
        assertEquals("\uFEFFtime,amount,direction,source,person,spoken,was_spoken,note,category,starred,balance", lines[0])
        // The header plus one line for each of the two seeded payments.
        assertEquals(3, lines.size)
        // Numbers are written bare and text fields in double quotes, as in the 500.0 row.
        assertTrue(lines[1].contains(",500.0,IN,\"eSewa\",\"Hari\""))
    }

    @Test
    fun backupDeleteAllThenRestoreMergesOnce() {
        val file = File(rule.activity.cacheDir, "backup.json")
        // The count shows once the seeded rows have loaded, so the backup holds both.
        waitFor("count") { shown("2 payments saved") }
        pick("Save backup", file)
        waitFor("Backup saved") { shown("Backup saved") }

        click("Delete all history")
        rule.onNodeWithText("Delete everything").performClick()
        waitFor("History deleted") { shown("0 payments saved") }
        assertEquals(0, runBlocking { dao.count() })

        pick("Restore from backup", file)
        rule.onNodeWithText("Restore").performClick()
        waitFor("restored") { shown("Restored 2 new payments") }
        // The emptied table gets both backed-up rows back.
        assertEquals(2, runBlocking { dao.count() })

        pick("Restore from backup", file)
        rule.onNodeWithText("Restore").performClick()
        // Restoring the same backup again adds nothing, because rows already present are not
        // copied twice.
        waitFor("restored again") { shown("Restored 0 new payments") }
        assertEquals(2, runBlocking { dao.count() })
    }

    @Test
    fun summaryButtonSpeaks() {
        // warmUp creates the TextToSpeech, so the shadow fetched next belongs to it; onInit with
        // SUCCESS marks the engine ready.
        core.engine.warmUp()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        click("Today")
        waitFor("summary spoken") { tts.lastSpokenText != null }
    }
}
