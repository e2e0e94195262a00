/*
 * Turns the text of a payment notification into a Payment, or null when the text is not a usable
 * payment. parse normalizes digits and line breaks and rejects code, password, reversal and
 * settlement messages. It then requires findAmount to give a positive amount and direction to give
 * IN or OUT, and only after that looks for a source name and a counterpart name. The amount search
 * prefers currency-tagged numbers over bare numbers after incoming verbs, and skips numbers led by
 * balance or fee words. All state is immutable regex and word tables, so calls need no order.
 */
package com.caltevio.speaker.core

import kotlin.math.max
import kotlin.math.min

/**
 * Pure text-in/Payment-out. No Android dependencies so it is fully unit-testable.
 * Reads amount, direction, person and source purely from notification text.
 */
object PaymentParser {

    // ---------------------------------------------------------------------
    // Normalization
    // ---------------------------------------------------------------------

    fun normalizeDigits(s: String): String = buildString(s.length) {
        for (c in s) append(if (c in '\u0966'..'\u096F') '0' + (c - '\u0966') else c)
    }.replace(Regex("""(\d+)\s+,\s*(\d+)"""), "$1,$2") // join "1 ,067" into "1,067"

    /**
     * The lookahead forbids ending inside a digit run. For "12.345", "12.34" would be followed by
     * 5, so the match backs off and captures "12".
     */
    private const val NUM = """([0-9][0-9,]*(?:\.[0-9]{1,2})?)(?![0-9])"""

    // 1) Currency adjacent to a number (either order), "/-" suffix, or after "amount"/"amt".
    private val currencyRegexes = listOf(
        Regex("""(?:(?<![A-Za-z])(?:rs\.?|npr\.?|nrs\.?|inr|usd\.?)|रु\.?|रू\.?|₹)\s*$NUM""", RegexOption.IGNORE_CASE),
        Regex("""$NUM\s*(?:/-|rs\b|npr\b|usd\b|रुपैयाँ|रुपयाँ|रुपैया)""", RegexOption.IGNORE_CASE),
        Regex("""(?:amount|amt)\s*[:\-]?\s*$NUM""", RegexOption.IGNORE_CASE),
    )

    // 2) A bare number right after strong incoming phrases (bank SMS without a currency marker).
    private val bareInRegex = Regex(
        """(?:received|credited|deposited|प्राप्त)\s+(?:of\s+|with\s+|by\s+)?$NUM(?!\s*(?:[a-z]+\s+)?(?:points?|pts|coins?|payments?|txns?|transactions?)\b)""",
        RegexOption.IGNORE_CASE,
    )

    // Words that mean this number is a balance / fee / limit ("Reg bal: NPR 0.16", "Fee ₹25").
    private val skipBefore = Regex(
        "\\b(?:bal(?:ance)?|available|avl|fees?|charges?|commission|limit|cashback|reward|points?|bonus|बाँकी|बाकी)" +
            "(?:\\s+(?:is|of|amt|amount|received))?\\W*$",
        RegexOption.IGNORE_CASE,
    )

    // Indian/Nepali number units following an amount: "5 लाख", "2.5 crore".
    private val unit = Regex("""^\s*(lakh|lac|लाख|hajar|hazar|हजार|crore|करोड)""", RegexOption.IGNORE_CASE)

    /**
     * Only a unit word at the very start of the following text counts. For "2.5 crore" the result
     * is 2.5 × 10,000,000 = 25,000,000, and no unit gives 1.0.
     */
    private fun scale(after: String): Double = when (unit.find(after)?.groupValues?.get(1)?.lowercase()) {
        "lac", "लाख", "lakh" -> 100_000.0
        "crore", "करोड" -> 10_000_000.0
        "hajar", "hazar", "हजार" -> 1_000.0
        else -> 1.0
    }

    // ---------------------------------------------------------------------
    // Direction
    // ---------------------------------------------------------------------

    private val strongOutWords = listOf(
        "debited", "withdrawn", "withdrawal", "dr by", "dr", "you paid", "you have paid", "you sent", "transferred to",
        "sent to", "payment to", "paid to", "paid at", "paid for", "topup", "top-up", "top up",
        "mobile topup", "mobile top-up", "mobile top up", "recharge", "mobile recharge", "phone recharge",
        "ntc topup", "ncell topup", "smartcell", "bill payment", "utility payment", "electricity",
        "khanepani", "internet bill",
        "भुक्तानी गर्नुभयो", "पठाउनुभयो", "निकासी", "खर्च", "टपअप", "रिचार्ज", "महसुल",
    )
    /**
     * Incoming words are weighed against the strong outgoing list by position, not by priority.
     */
    private val inWords = listOf(
        "received", "credited", "credit of", "credit alert", "deposited", "deposit of", "cash deposit", "cr by", "cr",
        "you got", "added to", "paid you", "have been paid", "been paid", "sent you", "money received",
        "प्राप्त", "जम्मा", "भित्रियो", "क्रेडिट",
    )
    // weak: outgoing words only checked when no strong-out or incoming word matches
    private val weakOutWords = listOf(
        "paid", "payment of", "sent", "purchase", "spent", "bill payment", "recharge",
        "money sent", "कटौती", "डेबिट", "पठाइयो",
    )

    // Word boundaries for ASCII keywords so "paid" is not matched inside "unpaid",
    // "received" inside "notreceived", etc. Nepali words keep substring matching
    // (\b does not work reliably with Devanagari).
    private fun rx(w: String): Regex = if (w.all { it.code < 128 }) {
        // Escaping keeps "top-up" and "dr by" literal, and the boundaries apply only at the two
        // ends of a phrase.
        Regex("\\b${Regex.escape(w)}\\b", RegexOption.IGNORE_CASE)
    } else {
        Regex(Regex.escape(w), RegexOption.IGNORE_CASE)
    }

    /**
     * "debit" is added with a lookahead so that a mention of "debit card" does not count as money
     * going out.
     */
    private val strongOutRx = strongOutWords.map(::rx) + Regex("""\bdebit(?!\s+card)\b""", RegexOption.IGNORE_CASE)
    private val inRx = inWords.map(::rx)
    private val weakOutRx = weakOutWords.map(::rx)

    /**
     * Gives the smallest start index found over all patterns, or null if none match. Which word
     * matched is not reported.
     */
    private fun firstHit(t: String, patterns: List<Regex>): Int? = patterns.mapNotNull { it.find(t)?.range?.first }.minOrNull()

    /**
     * parse passes the already lowercased text. The checks run in order: strong-out against
     * incoming by position, then weak-out, then "to"/"लाई" hints, and otherwise UNKNOWN.
     */
    fun direction(rawLower: String): Direction {
        // drop the user's remark ("Remarks: Personal chai paid") — a tag, not the transaction
        var lower = rawLower.split(Regex("""\b(?:remarks|rmk|for)\s*:""", RegexOption.IGNORE_CASE))[0]
        // strip cashback / reward earnings so their wording does not decide the direction
        lower = lower.replace(
            Regex(
                "(?:cashback|reward|points?|bonus)\\s*(?:of\\s+)?(?:rs\\.?|npr\\.?|रु\\.?)?\\s*[\\d,.]*" +
                    "(?:\\s*(?:received|credited|जम्मा|प्राप्त))?",
                RegexOption.IGNORE_CASE,
            ),
            "",
        )
        val so = firstHit(lower, strongOutRx)
        val i = firstHit(lower, inRx)
        // Example: in "received Rs 500 … sent to wallet", "received" starts before "sent to", so
        // the result is IN. If both start at the same index, the result is OUT.
        if (so != null && (i == null || so <= i)) return Direction.OUT  // strong outflow wins when first or tied
        if (i != null) return Direction.IN
        val wo = firstHit(lower, weakOutRx)
        // Weak words are reached only when no incoming word matched, so "payment of Rs 100
        // received" is still IN.
        if (wo != null) return Direction.OUT
        // topups/recharges "to <number>" / "<number> मा" mean money goes out
        if (Regex("""\bto\b|लाई|मा""").containsMatchIn(lower) && (lower.contains("topup") || lower.contains("recharge")
                || lower.contains("टपअप") || lower.contains("रिचार्ज"))) return Direction.OUT
        // Any remaining "to" or "लाई" marks an outflow, for example "Rs 200 to Hari" with no verb
        // gives OUT.
        if (Regex("""\bto\b|लाई""").containsMatchIn(lower)) return Direction.OUT
        return Direction.UNKNOWN
    }

    // ---------------------------------------------------------------------
    // Amount
    // ---------------------------------------------------------------------

    private fun findAmount(text: String): Double? {
        // currency hits first, earliest occurrence wins; bare numbers after incoming words are
        // the fallback. Numbers preceded by balance/fee words ("Reg bal: NPR 0.16") are skipped.
        val currHits = currencyRegexes.flatMap { it.findAll(text).toList() }.sortedBy { it.range.first }
        // Hits from all three currency patterns are merged and sorted by start, so an earlier "Amt
        // 50" wins over a later "Rs 100".
        for (m in currHits) {
            // skipBefore is anchored to the end of these 16 characters. In "Reg bal: NPR 0.16" the
            // text before "NPR" ends in "bal: ", so the number is skipped.
            val before = text.substring(max(0, m.range.first - 16), m.range.first)
            if (skipBefore.containsMatchIn(before)) continue
            // Commas are stripped, so "1,067" becomes 1067.0, and a string that does not parse
            // moves on to the next hit.
            val num = m.groupValues[1].replace(",", "").toDoubleOrNull() ?: continue
            // Up to 12 characters after the match are handed to scale to look for a unit word.
            val after = text.substring(min(text.length, m.range.last + 1)).take(12)
            val v = num * scale(after)
            // A zero value does not stop the search, so a later positive amount can still be
            // returned.
            if (v > 0.0) return v
        }
        // The fallback uses the same skip and scale steps. Its own lookahead already rejects
        // counts such as "received 5 points".
        for (m in bareInRegex.findAll(text).sortedBy { it.range.first }) {
            val before = text.substring(max(0, m.range.first - 16), m.range.first)
            if (skipBefore.containsMatchIn(before)) continue
            val num = m.groupValues[1].replace(",", "").toDoubleOrNull() ?: continue
            val after = text.substring(min(text.length, m.range.last + 1)).take(12)
            val v = num * scale(after)
            if (v > 0.0) return v
        }
        // A null here makes parse return null for the whole text.
        return null
    }

    // ---------------------------------------------------------------------
    // Source (wallet / bank), keyed by package name and keyword
    // ---------------------------------------------------------------------

    // Ordered: more specific first (e.g. "prabhupay" before "prabhu")
    private val sources = linkedMapOf(
        "eSewa" to listOf("esewa", "e-sewa", "इसेवा"),
        "Khalti" to listOf("khalti", "खल्ती"),
        "IME Pay" to listOf("imepay", "ime pay", "आइएमई"),
        "Fonepay" to listOf("fonepay", "fone pay", "फोनपे"),
        "Paytm" to listOf("paytm", "पेटीएम"),
        "Prabhu Pay" to listOf("prabhupay", "prabhu pay"),
        "connectIPS" to listOf("connectips", "connect ips"),
        "Nabil Bank" to listOf("nabil"),
        "Global IME Bank" to listOf("global ime", "gibl"),
        "Nepal SBI Bank" to listOf("nepal sbi", "nsbl"),
        "Standard Chartered" to listOf("standard chartered", "stanchart", "scbnl"),
        "NIC Asia" to listOf("nic asia", "nicasia"),
        "Sanima Bank" to listOf("sanima"),
        "Prabhu Bank" to listOf("prabhu"),
        "NMB Bank" to listOf("nmb"),
        "Laxmi Sunrise" to listOf("laxmi", "lsbl"),
        "Citizens Bank" to listOf("citizens"),
        "Everest Bank" to listOf("everest"),
        "Kumari Bank" to listOf("kumari"),
        "Machhapuchchhre Bank" to listOf("machhapuchchhre", "mbl"),
        "Siddhartha Bank" to listOf("siddhartha", "sbl"),
        "Himalayan Bank" to listOf("himalayan", "hbl"),
        "Nepal Investment Mega" to listOf("nimb", "mega bank"),
        "Rastriya Banijya Bank" to listOf("rbb", "rastriya banijya"),
        "Nepal Bank" to listOf("nepal bank", "nbl"),
        "Agricultural Dev Bank" to listOf("adbl", "krishi bikas"),
        "Garima Bank" to listOf("garima"),
        "Jyoti Bank" to listOf("jyoti"),
        "Muktinath Bank" to listOf("muktinath"),
        "Mahalaxmi Bank" to listOf("mahalaxmi"),
    )

    /**
     * Names come back in map order. These are also the strings that parse refuses to treat as a
     * person.
     */
    fun sourceNames(): List<String> = sources.keys.toList()

    /**
     * Plain substring matching on the first entry in order, which is why longer keys such as
     * "prabhupay" are placed before "prabhu".
     */
    private fun detectSource(hay: String): String? = sources.entries.firstOrNull { (_, keys) ->
        keys.any { hay.contains(it) }
    }?.key

    // ---------------------------------------------------------------------
    // Person
    // ---------------------------------------------------------------------

    private val personEn = Regex("""\b(?:from|to|by)\s+([A-Z][A-Za-z.]+(?:\s+[A-Z][A-Za-z.]+){0,3})""")
    /**
     * IGNORE_CASE makes the [A-Z] classes here accept lowercase too, unlike personEn.
     */
    private val personPaidYou = Regex("""\b([A-Z][A-Za-z.]+(?:\s+[A-Z][A-Za-z.]+){0,3})\s+paid you\b""", RegexOption.IGNORE_CASE)
    /**
     * Matches one to three Devanagari words of at least two characters right before बाट or लाई.
     */
    private val personNe = Regex("""([\u0900-\u097F]{2,}(?:\s[\u0900-\u097F]{2,}){0,2})\s*(?:बाट|लाई)""")

    // template words that end a sender name
    private val personStop = setOf(
        "remarks", "remark", "ref", "reference", "txn", "id", "balance", "bal", "on", "at", "via",
        "for", "the", "thank", "thanks", "your", "you", "a", "an", "account", "wallet", "npr", "rs",
        "inr", "nrs", "using", "dated", "date", "with", "successful", "successfully", "and", "has", "is", "was",
        "from", "to", "by", "customer", "user",
    )

    // Keep tokens until a stop word, or until punctuation that ends the name.
    internal fun cleanPerson(raw: String): String? {
        // Example: "Ram Bahadur, Remarks" keeps "Ram", then "Bahadur" and stops at its comma,
        // giving "Ram Bahadur".
        val out = ArrayList<String>()
        for (t in raw.trim().split(Regex("\\s+"))) {
            val bare = t.trimEnd('.', ',', ';', ':')
            // A leading stop word leaves out empty. The result is then null, and the caller's
            // mapNotNull moves on to the next match.
            if (bare.isEmpty() || bare.lowercase() in personStop) break
            out += bare
            if (t.endsWith(",") || t.endsWith(";") || t.endsWith(":")) break
            // A dot ends the name only after more than one letter, so "K. Sharma on" gives "K
            // Sharma".
            if (t.endsWith(".") && bare.length > 1) break
        }
        return out.joinToString(" ").ifEmpty { null }
    }

    /** Mask long digit runs (account numbers) before text is stored. */
    fun maskForStorage(t: String): String = t.replace(Regex("""\d{8,}""")) { "••" + it.value.takeLast(4) }

    // ---------------------------------------------------------------------
    // Entry point
    // ---------------------------------------------------------------------

    fun parse(
        packageName: String,
        rawText: String,
        contacts: Map<String, String> = emptyMap(),
    ): Payment? {
        // Digits are normalized first so amounts written in Devanagari are found, and newlines
        // become spaces so patterns can span what were separate lines.
        val text = normalizeDigits(rawText).replace('\n', ' ').trim()
        if (text.isEmpty()) return null
        val lower = text.lowercase()

        // never read OTPs / reversals / settlements aloud as a payment
        if (lower.contains("otp") || lower.contains("one time password") || lower.contains("verification code") ||
            Regex("""\bpin\b|\bpassword\b|पासवर्ड|\bकोड\b""").containsMatchIn(lower)) return null
        // These are plain substring checks on the lowercased text.
        if (lower.contains("reversed") || lower.contains("reversal") || lower.contains("settlement")) return null

        val amount = findAmount(text) ?: return null
        // The package name is joined with the text so that either one can identify the source.
        val src = detectSource(packageName.lowercase() + " " + lower)
        var dir = direction(lower)

        // Fonepay merchant apps report incoming payments with plain "successful" wording
        // that matches no direction keyword.
        if (dir == Direction.UNKNOWN &&
            packageName in setOf("com.f1soft.fonepay.merchant", "com.fonepay.merchant") &&
            ("successful" in lower || "success" in lower)
        ) dir = Direction.IN
        // Only IN and OUT payments are returned, and UNKNOWN gives null.
        if (dir == Direction.UNKNOWN) return null

        // person is best-effort; a payment without a sender is still returned.
        // Phone-number recipients ("to 98XXXXXXXX मा") surface as the "person".
        val phoneRecipient = Regex("""(?:to|for|recharge|topup|top-up|मा)\s*(?:mobile\s+no\.?\s*[:\-]?)?\s*(9[78]\d{8})\b""", RegexOption.IGNORE_CASE)
            .find(text)?.groupValues?.get(1)
        // A ten-digit number starting 97 or 98 takes priority. After that the order is: the first
        // personEn match that survives cleanPerson, then "X paid you", then the Devanagari
        // pattern.
        val person = phoneRecipient ?: (personEn.findAll(text).mapNotNull { cleanPerson(it.groupValues[1]) }.firstOrNull()
            ?: personPaidYou.find(text)?.let { cleanPerson(it.groupValues[1]) }
            ?: personNe.find(text)?.let { it.groupValues[1].trim() })

        // map known names to the user's own name for them
        val shownPerson = person?.let { n ->
            contacts.entries.firstOrNull { (k, _) ->
                k.isNotBlank() && Regex("(?i)(^|\\s)${Regex.escape(k)}(\\s|$)").containsMatchIn(n)
            }?.value ?: n
        }

        // a wallet/bank name must not be taken as the person
        val finalPerson = shownPerson?.takeIf { n -> sources.keys.none { it.equals(n, ignoreCase = true) } }

        // The Payment carries the normalized single-line text, not rawText.
        return Payment(amount, dir, src, finalPerson, text)
    }
}
