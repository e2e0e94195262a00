/*
 * Turns amounts into display text for speech using the shared cfg, which can be replaced at
 * runtime. number rounds to cents, groups the whole part with group and converts digits last.
 * money and signed wrap that result with the currency label and a sign.
 */
package com.caltevio.speaker.core

import kotlin.math.abs

// Central number + currency formatting for every speech string (Western/Indian grouping,
// Devanagari digits, currency label).
object Fmt {
    @Volatile var cfg = FmtCfg()

    // 1161789 -> "11,61,789" (Indian) / "1,161,789" (Western)
    fun group(n: Long, indian: Boolean): String {
        val neg = n < 0
        val digits = abs(n).toString()
        val sign = if (neg) "-" else ""
        if (digits.length <= 3) return sign + digits
        val last3 = digits.takeLast(3)
        // For 1161789 with Indian grouping, "1161" reversed is "1611", which splits into
        // "16","11". Each chunk is reversed to "61","11", and the list is reversed to "11","61",
        // which gives "11,61".
        val rest = digits.dropLast(3).reversed().chunked(if (indian) 2 else 3).map { it.reversed() }
            .reversed().joinToString(",")
        return sign + rest + "," + last3
    }

    // ASCII "0123456789" -> Devanagari ०१२३४५६७८९ (only when devanagari is on)
    fun digits(s: String, devanagari: Boolean): String {
        if (!devanagari) return s
        val sb = StringBuilder(s.length)
        for (ch in s) sb.append(if (ch in '0'..'9') ('०' + (ch - '0')) else ch)
        return sb.toString()
    }

    // 11617.89 -> "11,617.89"; 11617.0 -> "11,617".
    fun number(v: Double, c: FmtCfg = cfg): String {
        // The amount is rounded to whole cents first, so 2.999 becomes 300 cents and prints "3".
        val cents = Math.round(v * 100)
        val whole = cents / 100
        val frac = (cents % 100).toInt()
        // The fraction is left out when it is zero cents and is otherwise padded to two digits, so
        // 5.5 gives "5.50".
        // A negative amount under one unit has a whole part of 0, so its sign is added here.
        val s = (if (cents < 0 && whole == 0L) "-" else "") + group(whole, c.indian) + (if (frac != 0) "." + "%02d".format(abs(frac)) else "")
        return digits(s, c.devanagari)
    }

    // 11617.89 -> "Rs 11,617.89" / "Rs ••••". Includes the currency word; use where one is wanted.
    fun money(v: Double, hide: Boolean = false, c: FmtCfg = cfg): String =
        "${c.currency} " + (if (hide) "••••" else number(v, c))

    // Credit/debit-signed amount: "+ Rs 5" / "- Rs 5".
    fun signed(v: Double, isIn: Boolean, hide: Boolean = false, c: FmtCfg = cfg): String =
        (if (isIn) "+ " else "- ") + money(v, hide, c)
}
