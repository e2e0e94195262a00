package com.caltevio.speaker.core

/**
 * Settings Fmt reads for the currency label, digit grouping and digit script.
 */
data class FmtCfg(
    val currency: String = "Rs",      // the currency label spoken
    val indian: Boolean = false,      // 11,61,789 vs 1,161,789
    val devanagari: Boolean = false,  // ०१२३... digits
)
