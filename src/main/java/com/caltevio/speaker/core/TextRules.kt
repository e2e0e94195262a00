/*
 * Text checks that run on the lowercased notification text before a payment is announced: OTP or
 * code messages, promotions, failed or pending payments, and the user's own word lists. The word
 * lists in Prefs (vipNames, mutedNames, blockedWords) are free text; parseList splits them on
 * commas, semicolons and line breaks, and containsAny matches their entries as plain substrings.
 * In the built-in OTP, promotion and failure tables, English words match at word boundaries so
 * "paid" never hits "unpaid"; Nepali and Hindi words match as substrings, since \b does not work
 * with Devanagari.
 */
package com.caltevio.speaker.core

/** Filters on message wording. Stateless; callers pass lowercased text. */
object TextRules {

    /** "Ram, Sita\nHari" → [Ram, Sita, Hari]: trimmed entries, blanks dropped, order kept. */
    fun parseList(list: String): List<String> =
        list.split(',', ';', '\n').map { it.trim() }.filter { it.isNotEmpty() }

    /** True when [text] contains any entry of the list [list], ignoring case. */
    fun containsAny(text: String, list: String): Boolean =
        parseList(list).any { text.contains(it, ignoreCase = true) }

    /** One regex per table: ASCII words inside \b…\b, Devanagari words as plain alternatives. */
    private fun rx(words: List<String>): Regex {
        val (ascii, other) = words.partition { w -> w.all { it.code < 128 } }
        val parts = listOfNotNull(
            ascii.takeIf { it.isNotEmpty() }?.joinToString("|", "\\b(?:", ")\\b") { Regex.escape(it) },
            other.takeIf { it.isNotEmpty() }?.joinToString("|") { Regex.escape(it) },
        )
        return Regex(parts.joinToString("|"))
    }

    private val otp = rx(listOf(
        "otp", "one time password", "one-time password", "verification code", "security code",
        "passcode", "pin", "password", "do not share", "don't share",
        "ओटीपी", "पासवर्ड", "प्रमाणीकरण कोड", "सत्यापन कोड", "गोप्य कोड", "कोड नम्बर",
    ))

    private val promo = rx(listOf(
        "offer", "offers", "discount", "% off", "flat off", "coupon", "promo", "promo code", "use code",
        "lucky draw", "chance to win", "win a", "win up to", "get up to", "hurry", "limited time",
        "deal of the day", "subscribe", "download now", "install now",
        "अफर", "% छुट", "प्रतिशत छुट", "छुट पाउनुहोस्", "% छूट", "छूट पाएं", "जित्नुहोस्", "जीतें", "जीतिए", "ऑफर", "डिस्काउन्ट", "डिस्काउंट",
        "लक्की ड्र", "कुपन",
    ))

    private val failed = rx(listOf(
        "failed", "failure", "unsuccessful", "not successful", "could not be processed", "declined",
        "rejected", "pending", "in process", "under process", "reversed", "reversal", "refund", "refunded",
        "असफल", "विफल", "अस्वीकृत", "अस्वीकार", "पेन्डिङ", "प्रक्रियामा", "फिर्ता", "रिफन्ड",
        "रिभर्स", "लंबित", "पेंडिंग", "रिफंड", "वापस", "रिवर्स",
    ))

    /** One-time passwords, PINs and verification codes. */
    fun isOtp(text: String): Boolean = otp.containsMatchIn(text)

    /** Offers, discounts, lucky draws and other marketing texts. */
    fun isPromo(text: String): Boolean = promo.containsMatchIn(text)

    /** Failed, declined, pending, reversed or refunded payment wording in English, Nepali or Hindi. */
    fun isFailed(text: String): Boolean = failed.containsMatchIn(text)
}
