/*
 * The text filters SpeakerCore.handle and the parser playground apply (OTP, promotion, failed
 * wording in English, Nepali and Hindi, the user's word lists) and PackageFilter's decisions on
 * which apps and SMS senders may speak.
 */
package com.caltevio.speaker.core

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.caltevio.speaker.AppTestRunner
import org.robolectric.shadows.ShadowTelephony

@RunWith(AppTestRunner::class)
class FiltersTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val received = "you have received npr 2,500.00 from ram bahadur thapa. remarks: rent"

    @Test fun textRules() {
        assertTrue(TextRules.isOtp("123456 is your otp for esewa login. do not share it with anyone."))
        assertTrue(TextRules.isOtp("तपाईंको ओटीपी 4821 हो"))
        assertTrue(TextRules.isPromo("get 20% off on your next khalti load! use code dashain20"))
        assertTrue(TextRules.isFailed("your payment of rs 500 to hari thapa has failed."))
        assertTrue(TextRules.isFailed("रु ५०० को भुक्तानी असफल भयो"))
        assertTrue(TextRules.isFailed("₹500 का भुगतान लंबित है"))
        assertTrue(TextRules.isFailed("rs 750 refunded to your wallet"))
        // Plain payments in English and Nepali pass every filter.
        for (t in listOf(received, "तपाईंको खातामा रु. १,२५० जम्मा भयो। nabil bank")) {
            assertFalse(t, TextRules.isOtp(t) || TextRules.isPromo(t) || TextRules.isFailed(t))
        }
        assertTrue(TextRules.containsAny(received, " Lottery,\nRENT ;"))
        assertFalse(TextRules.containsAny(received, " , ;\n"))
        assertEquals(listOf("Sita", "ram", "Hari Thapa"), TextRules.parseList("Sita,\n ram ;; Hari Thapa\n"))
        assertTrue(Names.matchesAny("Ram Bahadur Thapa", "sita;\n ram "))
    }

    @Test fun packageDecisions() {
        val none = emptySet<String>()
        // Known wallets and banks speak as they come.
        assertTrue(PackageFilter.allows("com.f1soft.esewa", null, none, false, none))
        assertTrue(PackageFilter.allows("com.swifttechnology.imepaywallet", null, none, false, none))
        // A payment-looking app outside the list stays quiet until the user allows it.
        val shop = "com.example.merchantpay"
        assertFalse(PackageFilter.allows(shop, null, none, false, none))
        assertTrue(PackageFilter.looksLikePayment(shop))
        assertTrue(PackageFilter.allows(shop, null, setOf(shop), false, none))
        assertTrue(PackageFilter.allows(shop, null, none, true, none))
        assertFalse(PackageFilter.looksLikePayment("com.example.game"))
        // SMS apps count through their sender only.
        val sms = "com.google.android.apps.messaging"
        assertTrue(PackageFilter.isMessaging(sms))
        assertTrue(PackageFilter.allows(sms, "NABIL_ALERT", none, false, none))
        assertFalse(PackageFilter.allows(sms, "Mom", setOf(sms), false, none))
        assertFalse(PackageFilter.allows(sms, null, none, false, none))
        assertTrue(PackageFilter.allows(sms, "31001", none, false, setOf("31001")))
        // Chat apps are never read and never kept among the allowed apps.
        assertTrue(PackageFilter.isDenylisted("com.whatsapp"))
        assertFalse(PackageFilter.isDenylisted("com.f1soft.esewa"))
        val prefs = Prefs(app)
        prefs.allowedPkgs = setOf("com.whatsapp", shop)
        assertEquals(setOf(shop), prefs.allowedPkgs)
        // The phone's default SMS app counts as messaging only where a Context is at hand.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms")
        assertFalse(PackageFilter.isMessaging("com.example.sms"))
        assertTrue(PackageFilter.isMessaging("com.example.sms", app))
    }
}
