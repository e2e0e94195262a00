/*
 * Holds the speaker's listener, text-to-speech and voice state and its last error.
 */
package com.caltevio.speaker.core

data class SpeakerStatus(
    val listenerConnected: Boolean = false,
    val ttsReady: Boolean = false,
    val ttsEngine: String? = null,
    val activeLocale: String? = null,
    val nepaliVoiceMissing: Boolean = false,
    val lastError: String? = null,
)
