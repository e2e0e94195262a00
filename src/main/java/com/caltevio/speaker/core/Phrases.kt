/*
 * Builds spoken sentences for payment events, totals, alerts and clock times in English,
 * Hindi-family or Nepali wording. Every public function sends the language code through
 * languageGroup, which maps the Languages.base result to one of three groups. pick then chooses
 * the matching template, and words spells numbers through NumberWords. Amounts arrive already
 * formatted as strings, so only counts and clock values are spelled here. The currency-word
 * functions check Languages.overrides before using their built-in words.
 */
package com.caltevio.speaker.core

/**
 * Spoken-phrase builder. Each function returns the sentence (or short phrase) for one language.
 */
object Phrases {

    /** Which language family decides number words and phrasing. */
    private enum class Group { EN, HI, NE }

    /**
     * Only "en" and the three Hindi-family codes are matched. Every other base, including unknown
     * ones, falls to NE, so any unlisted code gets Nepali phrasing.
     */
    private fun languageGroup(lang: String): Group =
        when (Languages.base(lang)) {
            "en" -> Group.EN
            "hi", "bho", "mai" -> Group.HI
            else -> Group.NE
        }

    /**
     * Spells n in the group's number words. It is used only for dayCount, the summaries' counts
     * and days, and for the hour and minute in time.
     */
    private fun words(lang: String, n: Long): String =
        when (languageGroup(lang)) {
            Group.EN -> NumberWords.english(n)
            Group.HI -> NumberWords.hindi(n)
            Group.NE -> NumberWords.nepali(n)
        }

    /** Picks the right translation for the language group. */
    private fun pick(lang: String, en: String, hi: String, ne: String): String =
        when (languageGroup(lang)) {
            Group.EN -> en
            Group.HI -> hi
            Group.NE -> ne
        }

    // --- templates ---

    fun newSender(lang: String): String = pick(
        lang, "New sender", "नया ग्राहक", "नयाँ ग्राहक"
    )

    fun vip(lang: String): String = pick(
        lang, "VIP", "खास ग्राहक", "विशेष ग्राहक"
    )

    fun dayTotal(lang: String, amt: String): String = pick(
        lang,
        "Today's total $amt",
        "आज का कुल $amt",
        "आजको जम्मा $amt"
    )

    /**
     * The count is spelled out in words here. missed, burst and lowBattery instead put their
     * numbers into the sentence as digits.
     */
    fun dayCount(lang: String, n: Int): String {
        val w = words(lang, n.toLong())
        return pick(
            lang,
            "Payment number $w today",
            "आज का भुगतान क्रमांक $w",
            "आजको भुक्तानी संख्या $w"
        )
    }

    fun goalReached(lang: String): String = pick(
        lang,
        "Congratulations, today's goal is reached",
        "बधाई हो, आज का लक्ष्य पूरा हुआ",
        "बधाई छ, आजको लक्ष्य पूरा भयो"
    )

    fun failed(lang: String, amt: String): String = pick(
        lang,
        "Payment of $amt failed",
        "$amt का भुगतान असफल रहा",
        "$amt को भुक्तानी असफल भयो"
    )

    fun balance(lang: String, amt: String): String = pick(
        lang,
        "Balance $amt",
        "शेष राशि $amt",
        "बाँकी रकम $amt"
    )

    /**
     * n is interpolated as digits, and amt is inserted verbatim in all three variants.
     */
    fun missed(lang: String, n: Int, amt: String): String = pick(
        lang,
        "While muted you received $n payments totalling $amt",
        "म्यूट के दौरान आपको $n भुगतान मिले, कुल $amt",
        "म्यूट हुँदा तपाईंले $n भुक्तानी प्राप्त गर्नुभयो, जम्मा $amt"
    )

    fun burst(lang: String, n: Int, amt: String): String = pick(
        lang,
        "$n more payments received, totalling $amt",
        "$n और भुगतान मिले, कुल $amt",
        "थप $n भुक्तानी प्राप्त भयो, जम्मा $amt"
    )

    fun lowBattery(lang: String, pct: Int): String = pick(
        lang,
        "Battery low, $pct percent left. Please connect the charger",
        "बैटरी कम है, केवल $pct प्रतिशत बची है, चार्जर लगाइए",
        "ब्याट्री कम छ, $pct प्रतिशत मात्र बाँकी, चार्जर लगाउनुहोस्"
    )

    /** [pct] is signed: positive = percent more than yesterday, negative = less, 0 = same. */
    fun vsYesterday(lang: String, pct: Int): String = when {
        pct > 0 -> pick(
            lang,
            "$pct percent more than yesterday",
            "कल से $pct प्रतिशत ज्यादा",
            "हिजोभन्दा $pct प्रतिशत बढी"
        )
        // The negative branch negates pct so that the magnitude is spoken: -15 becomes "15 percent
        // less than yesterday".
        pct < 0 -> pick(
            lang,
            "${-pct} percent less than yesterday",
            "कल से ${-pct} प्रतिशत कम",
            "हिजोभन्दा ${-pct} प्रतिशत कम"
        )
        else -> pick(
            lang,
            "Same as yesterday",
            "कल के बराबर",
            "हिजोकै बराबर"
        )
    }

    /**
     * The window a summary covers, as it opens the sentence: today, the last seven or thirty days
     * (the day count spelled in words), or this month.
     */
    private fun window(lang: String, period: Period): String = when (period) {
        Period.DAY -> pick(lang, "Today", "आज", "आज")
        Period.WEEK, Period.MONTH -> words(lang, if (period == Period.WEEK) 7L else 30L).let { d ->
            pick(lang, "In the last $d days", "पिछले $d दिनों में", "पछिल्लो $d दिनमा")
        }
        Period.MTD -> pick(lang, "This month", "इस महीने", "यो महिना")
    }

    /** The received-payments summary for [period]; [n] is spelled in words, [amt] is inserted verbatim. */
    fun summary(lang: String, period: Period, n: Int, amt: String): String {
        val w = words(lang, n.toLong())
        val win = window(lang, period)
        return pick(
            lang,
            "$win you received $w ${if (n == 1) "payment" else "payments"}, totalling $amt",
            "$win आपको $w भुगतान ${if (n == 1) "मिला" else "मिले"}, कुल $amt",
            "$win तपाईंले $w भुक्तानी प्राप्त गर्नुभयो, जम्मा $amt"
        )
    }

    /** The summary for a [period] in which nothing was received. */
    fun noPayments(lang: String, period: Period): String {
        val win = window(lang, period)
        return pick(
            lang,
            "$win, no payments were received",
            "$win कोई भुगतान नहीं मिला",
            "$win कुनै भुक्तानी प्राप्त भएन"
        )
    }

    /** Speaks a wall-clock time; [hour24] is 0-23. */
    fun time(lang: String, hour24: Int, minute: Int): String {
        // Folds 0-23 into 1-12. Both 0 and 12 become 12, and 13 becomes 1.
        val h12 = (hour24 % 12).let { if (it == 0) 12 else it }
        return when (languageGroup(lang)) {
            Group.EN -> {
                // Hours 0-11 count as AM and the minute is zero-padded. For example, 0:05 gives
                // "at 12:05 AM" and 12:30 gives "at 12:30 PM".
                val suffix = if (hour24 < 12) "AM" else "PM"
                "at $h12:${"%02d".format(minute)} $suffix"
            }
            Group.HI -> {
                // Day-part bands are 4-11, 12-15 and 16-19, and everything else (20-23 and 0-3)
                // takes the night word. So 14:00 picks the afternoon word followed by the spelled
                // twelve-hour value two.
                val period = when {
                    hour24 in 4..11 -> "सुबह"
                    hour24 in 12..15 -> "दोपहर"
                    hour24 in 16..19 -> "शाम"
                    else -> "रात"
                }
                // A zero minute ends the phrase after the hour word. Any other minute is also
                // spelled in words, so 9:05 speaks the morning word, nine, and five minutes.
                val mins = if (minute == 0) " बजे" else " बजकर ${words(lang, minute.toLong())} मिनट"
                "$period ${words(lang, h12.toLong())}$mins"
            }
            Group.NE -> {
                val period = when {
                    hour24 in 4..11 -> "बिहान"
                    hour24 in 12..15 -> "दिउँसो"
                    hour24 in 16..19 -> "साँझ"
                    else -> "राति"
                }
                // Same structure as the Hindi branch, with the Nepali connector and minute word.
                val mins = if (minute == 0) " बजे" else " बजेर ${words(lang, minute.toLong())} मिनेट"
                "$period ${words(lang, h12.toLong())}$mins"
            }
        }
    }

    /** The spoken currency-unit word for the language (checks LangTemplate overrides first). */
    fun rupeeWord(lang: String): String {
        // The override is looked up by the full lang string, not by its base. Only a missing entry
        // or a null rupees field falls through to the base-code choice.
        val o = Languages.overrides[lang]?.rupees
        if (o != null) return o
        // Unlike languageGroup, bho and mai get their own words here, so the currency word varies
        // within the HI group.
        return when (Languages.base(lang)) {
            "en" -> "rupees"
            "hi" -> "रुपये"
            "bho" -> "रुपिया"
            "mai" -> "टाका"
            else -> "रुपैयाँ"  // ne + anything unknown
        }
    }

    /** The spoken sub-unit word for the language (checks LangTemplate overrides first). */
    fun paisaWord(lang: String): String {
        // Uses the same override-then-base order as rupeeWord. Here mai has no case of its own and
        // takes the default word.
        val o = Languages.overrides[lang]?.paisa
        if (o != null) return o
        return when (Languages.base(lang)) {
            "en" -> "paisa"
            "hi" -> "पैसे"
            "bho" -> "पइसा"
            else -> "पैसा"   // ne + anything unknown
        }
    }
}
