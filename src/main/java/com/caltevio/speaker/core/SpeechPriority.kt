/*
 * Ranks speech requests; the numeric level places PAYMENT above LOW.
 */
package com.caltevio.speaker.core

enum class SpeechPriority(val level: Int) { LOW(0), PAYMENT(1) }
