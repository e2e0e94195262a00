/*
 * Decides whether a payment is announced and how it is phrased. allows applies the direction,
 * minimum-amount and muted-source filters, isBig and bigTag choose the big-payment prefix in the
 * listener's language, and muteUntilMorning computes when a do-not-disturb pause ends. All
 * functions are stateless and read only their arguments and the default calendar.
 */
package com.caltevio.speaker.core

import java.util.Calendar

/**
 * Announcement policy as pure functions — decides WHAT is spoken.
 */
object AnnounceRules {

    /**
     * Should this payment be spoken at all?
     * @param mode         "all" | "in" (only incoming) | "out" (only outgoing)
     * @param minAmount    payments below this are suppressed; 0 = no floor
     * @param mutedSources sources that are not spoken
     */
    fun allows(p: Payment, mode: String, minAmount: Int, mutedSources: Set<String>): Boolean {
        // Any mode other than "in" or "out" lets both directions through.
        if (mode == "in" && p.direction != Direction.IN) return false
        if (mode == "out" && p.direction != Direction.OUT) return false
        // With minAmount 50, a payment of 49 is dropped and a payment of 50 is spoken.
        if (p.amount < minAmount) return false
        // A payment without a source is never muted by this check.
        if (p.source != null && p.source in mutedSources) return false
        return true
    }

    /** True when a payment reaches the special-alert threshold (≥). 0 = feature off. */
    fun isBig(amount: Double, threshold: Int): Boolean =
        threshold > 0 && amount >= threshold

    /**
     * Translated prefix for a big-payment announcement, in the given language
     * (code alone, e.g. "ne"). Unknown/untranslated languages fall back to Nepali.
     */
    fun bigTag(lang: String): String = when (Languages.base(lang)) {
        "hi", "bho", "mai" -> "बड़ी रकम"           // Hindi / Bhojpuri / Maithili share one string
        "en" -> "Big payment"
        else -> "ठूलो रकम"                            // Nepali + any missing language → Nepali default
    }

    /** Epoch millis of the next [hour]:00 that is strictly in the future (Do Not Disturb end). */
    fun muteUntilMorning(now: Long, hour: Int = 6): Long {
        val cal = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // A time equal to now counts as past. With hour 6, a call at exactly 06:00 returns 06:00
        // tomorrow, a call at 05:30 returns 06:00 today, and a call at 22:00 returns 06:00 the
        // next day.
        if (cal.timeInMillis <= now) cal.add(Calendar.DAY_OF_YEAR, 1)
        return cal.timeInMillis
    }
}
