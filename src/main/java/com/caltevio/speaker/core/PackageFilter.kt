/*
 * Decides which apps' notifications may be announced. Chat and social apps and the system are
 * denylisted and never read. The wallet and bank apps whose names PaymentParser and SourceIcons
 * know are allowed as they come; any other app counts only once the user allows it, and an app
 * that merely looks like a payment app is left for the caller to note as blocked. SMS apps are
 * allowed message by message: only a sender that names a known wallet or bank, or one the user
 * added, gets through. Package names are matched in lowercase, by their dot-separated parts.
 */
package com.caltevio.speaker.core

import android.content.Context
import android.provider.Telephony

/** Package allow/deny decisions. Stateless except for the default SMS app lookup. */
object PackageFilter {

    /**
     * Package-name parts of the known wallets and banks (eSewa, Khalti, IME Pay, Fonepay,
     * Paytm, Prabhu Pay, connectIPS and the banks PaymentParser names). A part that starts with
     * one of them, such as "nabilmobilebanking" or "imepaywallet", counts.
     */
    private val knownApps = listOf(
        "esewa", "khalti", "imepay", "fonepay", "paytm", "prabhupay", "connectips",
        "nabil", "globalime", "gibl", "nepalsbi", "nsbl", "stanchart", "scbnl", "standardchartered",
        "nicasia", "sanima", "prabhu", "nmb", "laxmi", "lsbl", "citizens", "everest", "kumari",
        "machhapuchchhre", "siddhartha", "himalayan", "nimb", "rbb", "nepalbank", "adbl",
        "garima", "jyoti", "muktinath", "mahalaxmi",
    )

    /** Words that make an unknown package look like a bank, wallet or payment app. */
    private val paymentHints = listOf("bank", "pay", "wallet", "upi", "money", "cash", "remit", "finance", "f1soft")

    /** The usual SMS apps of stock Android and the big phone makers. */
    private val messagingApps = setOf(
        "com.google.android.apps.messaging", "com.android.mms", "com.android.messaging",
        "com.samsung.android.messaging", "com.oneplus.mms", "com.motorola.messaging",
        "com.sonyericsson.conversations", "com.asus.message", "com.lge.message", "com.htc.sense.mms",
        "com.truecaller", "com.textra", "com.verizon.messaging.vzmsgs",
    )

    /** Apps whose texts are never payments of the user's own: the system, chat and social apps. */
    private val denylist = setOf(
        "android", "com.android.systemui", "com.android.settings", "com.google.android.gms",
        "com.android.vending", "com.whatsapp", "com.whatsapp.w4b", "com.facebook.orca",
        "com.facebook.katana", "com.facebook.lite", "com.facebook.mlite", "com.viber.voip",
        "org.telegram.messenger", "com.instagram.android", "com.imo.android.imoim", "com.skype.raider",
        "com.snapchat.android", "com.discord", "com.twitter.android", "com.google.android.gm",
        "com.google.android.youtube", "com.zhiliaoapp.musically", "com.caltevio.speaker",
    )

    /** Sender names (SMS titles) of the known wallets and banks, compared without case or punctuation. */
    private val knownSenders = listOf(
        "esewa", "khalti", "imepay", "fonepay", "paytm", "prabhupay", "connectips",
        "nabil", "globalime", "gibl", "nepalsbi", "nsbl", "scbnl", "nicasia", "nica", "sanima",
        "prabhu", "nmb", "laxmi", "lsbl", "citizens", "everest", "ebl", "kumari", "mbl",
        "siddhartha", "sbl", "himalayan", "hbl", "nimb", "rbb", "nbl", "adbl", "garima", "jyoti",
        "muktinath", "mahalaxmi", "bank",
    )

    private fun parts(pkg: String) = pkg.lowercase().split('.', '_')

    /** True for a package that is never read, whatever the settings. */
    fun isDenylisted(pkg: String): Boolean = pkg.lowercase() in denylist

    /** A known wallet or bank app. */
    private fun isKnown(pkg: String): Boolean =
        parts(pkg).any { p -> knownApps.any { p.startsWith(it) } }

    /** A known wallet or bank app, or any app whose package name reads like one. */
    fun looksLikePayment(pkg: String): Boolean =
        isKnown(pkg) || pkg.lowercase().let { p -> paymentHints.any { p.contains(it) } }

    /** One of the usual SMS apps. */
    fun isMessaging(pkg: String): Boolean = pkg.lowercase() in messagingApps

    /** One of the usual SMS apps, or the phone's default SMS app. */
    fun isMessaging(pkg: String, ctx: Context): Boolean =
        isMessaging(pkg) || pkg == Telephony.Sms.getDefaultSmsPackage(ctx)

    /**
     * Whether [pkg] may be announced. An SMS app counts only through [smsSender]: a known wallet
     * or bank sender, or one in [customSmsSenders]. Any other app counts when all apps are
     * allowed, when it is a known wallet or bank app, or when the user put it in [allowedPkgs].
     */
    fun allows(
        pkg: String, smsSender: String?, allowedPkgs: Set<String>, allowAllApps: Boolean,
        customSmsSenders: Set<String>,
    ): Boolean {
        if (isMessaging(pkg)) {
            val s = smsSender?.let(::squash)?.ifEmpty { null } ?: return false
            return knownSenders.any { s.contains(it) } ||
                customSmsSenders.any { c -> squash(c).let { it.isNotEmpty() && s.contains(it) } }
        }
        return allowAllApps || isKnown(pkg) || pkg in allowedPkgs
    }

    /** "NABIL_Alert" → "nabilalert": lowercase letters and digits only. */
    private fun squash(s: String): String = s.lowercase().filter { it.isLetterOrDigit() }
}
