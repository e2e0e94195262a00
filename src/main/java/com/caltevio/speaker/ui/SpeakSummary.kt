/*
 * Passes the core and period to Summaries, which speaks that period's summary.
 */
package com.caltevio.speaker.ui

import com.caltevio.speaker.core.Period
import com.caltevio.speaker.core.Summaries
import com.caltevio.speaker.service.SpeakerCore

internal suspend fun speakSummary(core: SpeakerCore, period: Period) {
    Summaries.speak(core, period)
}
