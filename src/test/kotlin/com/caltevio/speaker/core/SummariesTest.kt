/*
 * The spoken summary through SpeakerCore's own database and speech engine: today's received
 * payments counted and totalled in words and compared with yesterday, and a day without any.
 */
package com.caltevio.speaker.core

import androidx.test.core.app.ApplicationProvider
import com.caltevio.speaker.data.PaymentEntity
import com.caltevio.speaker.service.SpeakerCore
import com.caltevio.speaker.service.TestKit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import com.caltevio.speaker.AppTestRunner

@RunWith(AppTestRunner::class)
class SummariesTest {
    private val core = SpeakerCore.get(ApplicationProvider.getApplicationContext())
    private val dao = core.db.payments()

    /** TestKit's empty table and engine that is up and speaks each text once, in [lang]. */
    private fun fresh(lang: String) = TestKit.core().second.also { core.prefs.lang = lang }

    private fun pay(time: Long, amount: Double, dir: String = "IN") = runBlocking {
        dao.insert(PaymentEntity(time = time, amount = amount, direction = dir, source = "eSewa", person = null,
            spoken = "", rawText = "", pkg = "com.f1soft.esewa", wasSpoken = true))
    }

    @Test fun dayWithPaymentsComparesWithYesterday() = runBlocking {
        val tts = fresh("ne")
        val now = System.currentTimeMillis()
        pay(now, 1_500.0)
        pay(now, 1_000.0)
        pay(now, 700.0, "OUT")                                   // money sent is not in the summary
        pay(Analytics.startOfDay(now) - 3_600_000L, 2_000.0)     // yesterday, 23:00
        Summaries.speak(core, Period.DAY)
        assertEquals(
            "आज तपाईंले दुई भुक्तानी प्राप्त गर्नुभयो, जम्मा दुई हजार पाँच सय रुपैयाँ. हिजोभन्दा 25 प्रतिशत बढी",
            tts.lastSpokenText,
        )
    }

    @Test fun dayWithoutPayments() = runBlocking {
        val tts = fresh("en")
        pay(Analytics.startOfDay(System.currentTimeMillis()) - 3_600_000L, 2_000.0)
        Summaries.speak(core, Period.DAY)
        assertEquals("Today, no payments were received", tts.lastSpokenText)
    }
}
