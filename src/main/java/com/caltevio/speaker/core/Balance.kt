/*
 * Normalizes digits, finds the first bal or balance label with an optional currency mark, and
 * returns that number without commas, or null.
 */
package com.caltevio.speaker.core

/** Extracts an account balance from bank SMS text. */
object Balance {
    private val re = Regex(
        "(?:available\\s+)?bal(?:ance)?(?:\\s+is|\\s*[:\\-])?" +
            "\\s*(?:rs\\.?|npr\\.?|nrs\\.?|inr|रु\\.?|रू\\.?|₹)?\\s*([0-9][0-9,]*(?:\\.[0-9]{1,2})?)",
        RegexOption.IGNORE_CASE,
    )

    fun parse(raw: String): Double? {
        val text = PaymentParser.normalizeDigits(raw)
        val n = re.find(text)?.groupValues?.get(1)?.replace(",", "") ?: return null
        return n.toDoubleOrNull()
    }
}
