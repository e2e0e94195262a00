/*
 * Bundles per-announcement speech settings as one immutable value; callers override only the
 * fields they need.
 */
package com.caltevio.speaker.core

data class SpeechOptions(
    val lang: String = "mix",
    val namePrefix: String = "",
    val digits: Boolean = false,
    val sayPaisa: Boolean = true,
    val firstNameOnly: Boolean = false,
    val tplIn: String = "",
    val tplOut: String = "",
    val closing: String = "",
    val pron: String = "",
    val vipPhrase: String = ""
)
