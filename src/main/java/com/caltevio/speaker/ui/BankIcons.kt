/*
 * Turns a payment source's display name into the drawable of its logo. The name goes through
 * SourceIcons.key, and each logo key has one ic_bank_* drawable named after it.
 */
package com.caltevio.speaker.ui

import com.caltevio.speaker.R
import com.caltevio.speaker.core.SourceIcons

/**
 * The logo drawable for [source], or null when SourceIcons has no key for it (callers then show
 * their own fallback, such as ic_bank_messages).
 */
fun bankIconRes(source: String?): Int? = when (SourceIcons.key(source)) {
    "esewa" -> R.drawable.ic_bank_esewa
    "khalti" -> R.drawable.ic_bank_khalti
    "imepay" -> R.drawable.ic_bank_imepay
    "fonepay" -> R.drawable.ic_bank_fonepay
    "paytm" -> R.drawable.ic_bank_paytm
    "prabhupay" -> R.drawable.ic_bank_prabhupay
    "connectips" -> R.drawable.ic_bank_connectips
    "nabil" -> R.drawable.ic_bank_nabil
    "globalime" -> R.drawable.ic_bank_globalime
    "nepalsbi" -> R.drawable.ic_bank_nepalsbi
    "stanchart" -> R.drawable.ic_bank_stanchart
    "nicasia" -> R.drawable.ic_bank_nicasia
    "sanima" -> R.drawable.ic_bank_sanima
    "prabhubank" -> R.drawable.ic_bank_prabhubank
    "nmb" -> R.drawable.ic_bank_nmb
    "laxmisunrise" -> R.drawable.ic_bank_laxmisunrise
    "citizens" -> R.drawable.ic_bank_citizens
    "everest" -> R.drawable.ic_bank_everest
    "kumari" -> R.drawable.ic_bank_kumari
    "machhapuchchhre" -> R.drawable.ic_bank_machhapuchchhre
    "siddhartha" -> R.drawable.ic_bank_siddhartha
    "himalayan" -> R.drawable.ic_bank_himalayan
    "nimb" -> R.drawable.ic_bank_nimb
    "rbb" -> R.drawable.ic_bank_rbb
    "adbl" -> R.drawable.ic_bank_adbl
    SourceIcons.MESSAGES -> R.drawable.ic_bank_messages
    else -> null
}
