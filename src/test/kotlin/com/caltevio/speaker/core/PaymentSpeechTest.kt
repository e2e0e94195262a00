/*
 * Real-looking wallet and bank notifications go through PaymentParser and Announcer: the amount,
 * direction, source and person read from the text, and the sentence spoken in Nepali, Hindi and
 * English with its number words.
 */
package com.caltevio.speaker.core

import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Runs as plain JUnit with no Robolectric runner, since PaymentParser.parse and Announcer.compose
 * are called here without any Context.
 */
class PaymentSpeechTest {

    /**
     * The !! turns a null result, meaning text the parser did not take as a payment, into a
     * NullPointerException, so such a test fails at the parse step.
     */
    private fun parse(pkg: String, text: String) = PaymentParser.parse(pkg, text)!!
    /**
     * With the default Extras() the spoken sentence ends after the payment itself, as every call
     * here without extras shows.
     */
    private fun say(p: Payment, lang: String, x: Extras = Extras()) = Announcer.compose(p, SpeechOptions(lang = lang), x)

    @Test fun esewaEnglishIncoming() {
        val p = parse("com.f1soft.esewa", "You have received NPR 2,500.00 from Ram Bahadur Thapa. Remarks: rent")
        // p.raw is taken from the parsed result itself, so this equality checks amount, direction,
        // source and person but not how the raw text is kept.
        assertEquals(Payment(2500.0, Direction.IN, "eSewa", "Ram Bahadur Thapa", p.raw), p)
        assertEquals("You received two thousand five hundred rupees from Ram Bahadur Thapa via eSewa", say(p, "en"))
        assertEquals("इसेवा पर आपको Ram Bahadur Thapa से दो हज़ार पाँच सौ रुपये प्राप्त हुए", say(p, "hi"))
        // Extras: time, today's total and today's count, each with Nepali number words.
        assertEquals(
            "इसेवा मार्फत तपाईंले Ram Bahadur Thapa बाट दुई हजार पाँच सय रुपैयाँ प्राप्त गर्नुभयो. " +
                "दिउँसो दुई बजेर पाँच मिनेट. आजको जम्मा दश हजार पाँच सय रुपैयाँ. आजको भुक्तानी संख्या एक्काइस",
            say(p, "ne", Extras(null, false, false, 14 to 5, null, 10_500.0, 21)),
        )
    }

    @Test fun nepaliBankSmsIncomingWithLakhAndPaisa() {
        val p = parse(
            "com.google.android.apps.messaging",
            "प्रिय ग्राहक, तपाईंको खाता ##4521 मा रु. १२,३४,५६७.५० सीता शर्माबाट जम्मा भयो। Nabil Bank",
        )
        // Devanagari digits in lakh grouping, १२,३४,५६७.५०, must come out as exactly 1,234,567.5
        // (delta 0.0).
        assertEquals(1_234_567.5, p.amount, 0.0)
        assertEquals(Direction.IN, p.direction)
        assertEquals("Nabil Bank", p.source)
        // The Nepali postposition बाट fused to the name is dropped, leaving only the name.
        assertEquals("सीता शर्मा", p.person)
        assertEquals(
            "नबिल बैंक मार्फत तपाईंले सीता शर्मा बाट बाह्र लाख चौँतीस हजार पाँच सय सतसट्ठी रुपैयाँ पचास पैसा प्राप्त गर्नुभयो",
            say(p, "ne"),
        )
        assertEquals(
            "नबिल बैंक पर आपको सीता शर्मा से बारह लाख चौंतीस हज़ार पाँच सौ सड़सठ रुपये पचास पैसे प्राप्त हुए",
            say(p, "hi"),
        )
        // English groups the same amount in millions, while Nepali and Hindi use lakh.
        assertEquals(
            "You received one million two hundred thirty-four thousand five hundred sixty-seven rupees " +
                "and fifty paisa from सीता शर्मा via Nabil Bank",
            say(p, "en"),
        )
    }

    @Test fun bankSmsOutgoingInCrore() {
        val p = parse(
            "com.android.mms",
            "Dear Customer, NPR 1,50,00,000.00 has been debited from your A/C ##1234 for fund transfer " +
                "to Gita Rai. Avl Bal: NPR 5,300.00 -Global IME Bank",
        )
        // The lakh-grouped 1,50,00,000.00 reads as 15,000,000, "debited" makes it OUT, and the
        // bank comes from the trailing "-Global IME Bank" rather than from the "Avl Bal" amount.
        assertEquals(Payment(15_000_000.0, Direction.OUT, "Global IME Bank", "Gita Rai", p.raw), p)
        // IME is spoken letter by letter in English.
        assertEquals("You sent fifteen million rupees to Gita Rai via Global I M E Bank", say(p, "en"))
        assertEquals("ग्लोबल आइएमई बैंक मार्फत तपाईंले Gita Rai लाई एक करोड पचास लाख रुपैयाँ पठाउनुभयो", say(p, "ne"))
        assertEquals("ग्लोबल आइएमई बैंक पर आपने Gita Rai को एक करोड़ पचास लाख रुपये भेजे", say(p, "hi"))
    }
}
