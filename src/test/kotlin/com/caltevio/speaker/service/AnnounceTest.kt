/*
 * A notification posted to PaymentListenerService, as Android hands it over: a payment is spoken,
 * stored and shown in the ongoing notification; an OTP message and a repeat of the same payment
 * are neither spoken nor stored, and DebugLog says why.
 */
package com.caltevio.speaker.service

import android.app.NotificationManager
import com.caltevio.speaker.AppTestRunner
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class AnnounceTest {
    private val esewa = "com.f1soft.esewa"
    /**
     * The 4,321 with a thousands comma must be stored as 4321.0.
     */
    private val pay = "You have received Rs 4,321 from Gita Karki via eSewa."

    @Test
    fun postedPaymentIsSpokenStoredAndShown() {
        val (core, tts) = TestKit.core()
        val listener = Robolectric.setupService(PaymentListenerService::class.java)
        // The listener finishes its work off the test thread, so the checks below poll with
        // TestKit.until.
        listener.onNotificationPosted(TestKit.sbn(esewa, pay))

        TestKit.until { tts.spokenTextList.isNotEmpty() }
        // The amount is read out in words without the comma, "Rs" becomes "rupees" after it, and
        // the trailing period is dropped.
        assertEquals("You received four thousand three hundred twenty-one rupees from Gita Karki via eSewa", tts.lastSpokenText)
        // single() fails unless exactly one row was stored.
        val row = runBlocking { core.db.payments().all() }.single()
        assertEquals(4321.0, row.amount, 0.0)
        assertEquals("IN", row.direction)
        assertEquals(tts.lastSpokenText, row.spoken)
        assertTrue(row.wasSpoken)
        val nm = shadowOf(TestKit.app.getSystemService(NotificationManager::class.java))
        TestKit.until { nm.getNotification(NotifUpdater.ID) != null }
        assertTrue(nm.getNotification(NotifUpdater.ID).extras.getString("android.text")!!.endsWith("(1)"))
    }

    @Test
    fun otpAndRepeatAreNeitherSpokenNorStored() {
        val (core, tts) = TestKit.core()
        val listener = Robolectric.setupService(PaymentListenerService::class.java)
        val first = TestKit.sbn(esewa, pay)
        listener.onNotificationPosted(first)
        // Posting the same StatusBarNotification again is the repeat.
        listener.onNotificationPosted(first)
        // Id 2 makes this a separate notification; its text carries a security code.
        listener.onNotificationPosted(TestKit.sbn(esewa, "Rs 500 received in eSewa. Security code 4411, do not share.", 2))

        // Waits for both outcomes: the two skip entries and the one stored payment.
        TestKit.until { DebugLog.recent().size >= 2 && runBlocking { core.db.payments().count() } == 1 }
        assertEquals(1, tts.spokenTextList.size)
        // The OTP was posted last but its reason comes first, so recent() lists the newest entry
        // first.
        assertEquals(listOf("Looks like an OTP message", "Same payment within 12 s"),
            DebugLog.recent().take(2).map { it.reason })
    }
}
