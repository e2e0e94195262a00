/*
 * Turns a Payment into one spoken sentence. amountWords renders the amount as rupee and paisa
 * words, and compose wraps those words with an optional festival tag, a name prefix, the channel
 * and the other party. Both functions check Languages.overrides[lang] first: an override supplies
 * the number-word set, the unit words and the sentence templates. Without one,
 * Languages.base(lang) selects built-in phrasing. compose calls amountWords only when no
 * amountText is passed, and nothing is kept between calls.
 */
package com.caltevio.speaker.core

/**
 * Builds the spoken sentence for a payment.
 * Word shapes come from Languages.overrides when the language has one, else the
 * built-in per-language phrasing.
 */
object SpeechComposer {

    /**
     * Splits the amount into whole rupees r and a rounded paisa part, and speaks the paisa only
     * when it is above zero; for example, 12.5 gives r = 12 and paisa = round(0.5 * 100) = 50.
     */
    fun amountWords(lang: String, amount: Double): String {
        val r = amount.toLong()
        val paisa = Math.round((amount - r) * 100).toInt()
        val ov = Languages.overrides[lang]
        if (ov != null) {
            // The override's numbers field picks the number words, and any value other than "hi"
            // or "en" gets Nepali words.
            val rw = when (ov.numbers) {
                "hi" -> NumberWords.hindi(r)
                "en" -> NumberWords.english(r)
                else -> NumberWords.nepali(r)
            }
            val pw = if (paisa > 0) when (ov.numbers) {
                "hi" -> NumberWords.hindi(paisa.toLong())
                "en" -> NumberWords.english(paisa.toLong())
                else -> NumberWords.nepali(paisa.toLong())
            } else ""
            // When the override leaves rupees or paisa null, the Nepali unit words are used.
            return "$rw ${ov.rupees ?: "रुपैयाँ"}" +
                (if (paisa > 0) " $pw ${ov.paisa ?: "पैसा"}" else "")
        }
        // "ne" and "new" share the Nepali wording, while "bho" and "mai" use Hindi numbers with
        // their own unit words. Only "en" joins the paisa with " and", and any other base gets
        // English words without it.
        return when (Languages.base(lang)) {
            "en" -> NumberWords.english(r) + " rupees" +
                (if (paisa > 0) " and " + NumberWords.english(paisa.toLong()) + " paisa" else "")
            "hi" -> NumberWords.hindi(r) + " रुपये" +
                (if (paisa > 0) " " + NumberWords.hindi(paisa.toLong()) + " पैसे" else "")
            "ne", "new" -> NumberWords.nepali(r) + " रुपैयाँ" +
                (if (paisa > 0) " " + NumberWords.nepali(paisa.toLong()) + " पैसा" else "")
            "bho" -> NumberWords.hindi(r) + " रुपिया" +
                (if (paisa > 0) " " + NumberWords.hindi(paisa.toLong()) + " पइसा" else "")
            "mai" -> NumberWords.hindi(r) + " टाका" +
                (if (paisa > 0) " " + NumberWords.hindi(paisa.toLong()) + " पैसा" else "")
            // Unknown languages fall back to English words
            else -> NumberWords.english(r) + " rupees" +
                (if (paisa > 0) " " + NumberWords.english(paisa.toLong()) + " paisa" else "")
        }
    }

    /**
     * Output order is festival tag, then name prefix, then body; for example, tag "Dashain" and
     * prefix "Ram" put "Dashain. Ram, " before the body. A non-null amountText is used word for
     * word in place of amountWords.
     */
    fun compose(
        p: Payment,
        lang: String,
        namePrefix: String,
        festivalTag: String? = null,
        amountText: String? = null,
    ): String {
        val prefix = if (namePrefix.isBlank()) "" else "$namePrefix, "
        val tag = if (festivalTag.isNullOrBlank()) "" else "$festivalTag. "
        val amt = amountText ?: amountWords(lang, p.amount)
        val src = p.source?.let { SpokenNames.of(it, lang) }   // null = drop segment
        val who = p.person
        val isIn = p.direction == Direction.IN
        // Only outgoing payments whose raw text contains one of these words, in any case, count as
        // a top-up. Only the "en" branch, the "hi" branch and the default branch use this;
        // overrides, "bho" and "mai" ignore it.
        val topup = !isIn && Regex(
            "\\b(?:topup|top-up|recharge|टपअप|रिचार्ज)\\b",
            RegexOption.IGNORE_CASE
        ).containsMatchIn(p.raw)

        val ov = Languages.overrides[lang]
        val body = if (ov != null) {
            // A missing source or person becomes an empty segment, so the {via} and {who}
            // placeholders disappear from the template. The from or to pattern is chosen by
            // direction.
            val viaPart = if (src == null) "" else ov.via.replace("{source}", src)
            val whoPart = if (who == null) "" else (if (isIn) ov.from else ov.to).replace("{person}", who)
            (if (isIn) ov.inTpl else ov.outTpl)
                .replace("{via}", viaPart)
                .replace("{who}", whoPart)
                .replace("{amt}", amt)
        } else {
            // Any base not listed falls to the Nepali else branch here. amountWords falls back to
            // English for those same bases, so such a language gets a Nepali sentence with English
            // amount words.
            when (Languages.base(lang)) {
                "en" -> if (topup)
                    "You paid $amt for mobile top-up" +
                        (if (who == null) "" else " to $who") +
                        (if (src == null) "" else " via $src")
                else {
                    // With no person the direction part is empty, so the sentence reads "You sent
                    // <amt> via <source>" or stops after the amount.
                    val dir = if (who == null) "" else (if (isIn) " from " else " to ") + who
                    "You " + (if (isIn) "received" else "sent") + " $amt" + dir +
                        (if (src == null) "" else " via $src")
                }
                "hi" -> {
                    // In this branch and the ones below, the channel phrase leads the sentence,
                    // unlike English, where "via" comes last.
                    val channel = if (src == null) "" else "$src पर "
                    if (isIn)
                        channel + "आपको ${if (who == null) "" else "$who से "}$amt प्राप्त हुए"
                    else if (topup)
                        channel + "आपने ${if (who == null) "" else "$who पर "}$amt का रीचार्ज किया"
                    else
                        channel + "आपने ${if (who == null) "" else "$who को "}$amt भेजे"
                }
                "bho" -> {
                    val channel = if (src == null) "" else "$src पर "
                    if (isIn)
                        channel + "रउआ के ${if (who == null) "" else "$who से "}$amt मिलल बा"
                    else
                        channel + "रउआ ${if (who == null) "" else "$who के "}$amt भेज देले बानी"
                }
                "mai" -> {
                    val channel = if (src == null) "" else "$src पर "
                    if (isIn)
                        channel + "अहाँ केँ ${if (who == null) "" else "$who सँ "}$amt भेटल अछि"
                    else
                        channel + "अहाँ ${if (who == null) "" else "$who केँ "}$amt पठौलहुँ"
                }
                else -> {
                    val channel = if (src == null) "" else "$src मार्फत "
                    if (isIn)
                        channel + "तपाईंले ${if (who == null) "" else "$who बाट "}$amt प्राप्त गर्नुभयो"
                    else if (topup)
                        channel + "तपाईंले ${if (who == null) "" else "$who मा "}$amt टपअप गर्नुभयो"
                    else
                        channel + "तपाईंले ${if (who == null) "" else "$who लाई "}$amt पठाउनुभयो"
                }
            }
        }
        // Blank or null tag and prefix have already become empty strings, so an unadorned call
        // returns the body alone.
        return tag + prefix + body
    }
}
