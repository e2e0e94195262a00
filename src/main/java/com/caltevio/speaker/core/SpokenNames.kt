/*
 * Maps a known payment app or bank name to the form a voice should read, choosing a table by
 * language. Devanagari-reading languages get the Devanagari table. Every other language gets the
 * English table, which splits acronyms into separate letters so a voice reads them one by one.
 */
package com.caltevio.speaker.core

/**
 * Spoken forms of payment app and bank names, in Devanagari or spelled out for English voices.
 */
object SpokenNames {
    private val devanagari = mapOf(
        "eSewa" to "इसेवा",
        "Khalti" to "खल्ती",
        "IME Pay" to "आइएमई पे",
        "Fonepay" to "फोनपे",
        "Paytm" to "पेटीएम",
        "Prabhu Pay" to "प्रभु पे",
        "connectIPS" to "कनेक्ट आइपीएस",
        "Nabil Bank" to "नबिल बैंक",
        "Global IME Bank" to "ग्लोबल आइएमई बैंक",
        "Nepal SBI Bank" to "नेपाल एसबीआई बैंक",
        "Standard Chartered" to "स्ट्यान्डर्ड चार्टर्ड",
        "NIC Asia" to "एनआईसी एसिया",
        "Sanima Bank" to "सानिमा बैंक",
        "Prabhu Bank" to "प्रभु बैंक",
        "NMB Bank" to "एनएमबी बैंक",
        "Laxmi Sunrise" to "लक्ष्मी सनराइज",
        "Citizens Bank" to "सिटिजन्स बैंक",
        "Everest Bank" to "एभरेस्ट बैंक",
        "Kumari Bank" to "कुमारी बैंक",
        "Machhapuchchhre Bank" to "माछापुच्छ्रे बैंक",
        "Siddhartha Bank" to "सिद्धार्थ बैंक",
        "Himalayan Bank" to "हिमालयन बैंक",
        "Nepal Investment Mega" to "नेपाल इन्भेष्टमेन्ट मेगा बैंक",
        "Rastriya Banijya Bank" to "राष्ट्रिय वाणिज्य बैंक",
        "Agricultural Dev Bank" to "कृषि विकास बैंक",
        "Nepal Bank" to "नेपाल बैंक",
        "Garima Bank" to "गरिमा बैंक",
        "Jyoti Bank" to "ज्योति बैंक",
        "Muktinath Bank" to "मुक्तिनाथ बैंक",
        "Mahalaxmi Bank" to "महालक्ष्मी बैंक",
    )

    /**
     * Holds only the names that need respelling; of returns any name missing from this table
     * unchanged.
     */
    private val english = mapOf(
        "IME Pay" to "I M E Pay",
        "Global IME Bank" to "Global I M E Bank",
        "connectIPS" to "connect I P S",
        "NIC Asia" to "N I C Asia",
        "NMB Bank" to "N M B Bank",
        "Nepal SBI Bank" to "Nepal S B I Bank",
        "Nepal Investment Mega" to "Nepal Investment Mega Bank",
        "Rastriya Banijya Bank" to "Rastriya Banijya Bank", // no change
        "Agricultural Dev Bank" to "Agricultural Development Bank",
    )

    /**
     * Base language codes, as returned by Languages.base, that select the Devanagari table.
     */
    private val devanagariLangs = setOf("ne", "new", "mix", "hi", "bho", "mai")

    fun of(source: String, lang: String): String {
        // If Languages.base yields "ne", "Khalti" becomes खल्ती; for a code outside the set, "NIC
        // Asia" becomes "N I C Asia".
        val table = if (Languages.base(lang) in devanagariLangs) devanagari else english
        // The lookup is case-sensitive, so unknown or differently cased names come back exactly as
        // given.
        return table[source] ?: source
    }

    /**
     * Checks only the Devanagari table, whatever the language.
     */
    fun hasDevanagari(source: String) = devanagari.containsKey(source)
}
