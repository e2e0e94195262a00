/*
 * Looks up a logo key and a wallet flag for a payment source's display name. Both lookups are
 * exact, case-sensitive matches against fixed tables, so any spelling not listed gives a null key
 * or false.
 */
package com.caltevio.speaker.core

/**
 * Maps a payment source to a stable logo key. Pure data.
 */
object SourceIcons {

    /** Logo key for messages. */
    const val MESSAGES = "messages"

    /** source display name -> logo key. */
    private val keys: Map<String, String> = mapOf(
        "eSewa" to "esewa",
        "Khalti" to "khalti",
        "IME Pay" to "imepay",
        "Fonepay" to "fonepay",
        "Paytm" to "paytm",
        "Prabhu Pay" to "prabhupay",
        "connectIPS" to "connectips",
        "Nabil Bank" to "nabil",
        "Global IME Bank" to "globalime",
        "Nepal SBI Bank" to "nepalsbi",
        "Standard Chartered" to "stanchart",
        "NIC Asia" to "nicasia",
        "Sanima Bank" to "sanima",
        "Prabhu Bank" to "prabhubank",
        "NMB Bank" to "nmb",
        "Laxmi Sunrise" to "laxmisunrise",
        "Citizens Bank" to "citizens",
        "Everest Bank" to "everest",
        "Kumari Bank" to "kumari",
        "Machhapuchchhre Bank" to "machhapuchchhre",
        "Siddhartha Bank" to "siddhartha",
        "Himalayan Bank" to "himalayan",
        "Nepal Investment Mega" to "nimb",
        "Rastriya Banijya Bank" to "rbb",
        "Agricultural Dev Bank" to "adbl",
    )

    /** Sources that are digital wallets (vs banks). */
    private val wallets: Set<String> = setOf(
        "eSewa", "Khalti", "IME Pay", "Fonepay", "Paytm", "Prabhu Pay", "connectIPS"
    )

    /** The logo key for [source], or null when the source is null or not listed. */
    fun key(source: String?): String? = source?.let { keys[it] }

    /**
     * This takes a non-null name, unlike key. Wallet membership is separate from the key table:
     * every bank entry has a logo key yet returns false here.
     */
    fun isWallet(source: String): Boolean = source in wallets
}
