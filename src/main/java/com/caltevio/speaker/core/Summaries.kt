/*
 * Speaks the summary of the received payments of one period: today, the last seven days, the last
 * thirty days or this month so far. The count and total come from the payments DAO's sums, the
 * words from Phrases in the listener's language (Prefs.lang), and the sentence goes out through
 * the speech engine. Today's summary also says how it compares with the whole of yesterday, when
 * yesterday had any income. A period with nothing received gets its own short sentence.
 */
package com.caltevio.speaker.core

import com.caltevio.speaker.service.SpeakerCore
import java.util.Calendar

/** Spoken period summaries (Today / 7 days / 30 days / this month). */
object Summaries {

    /** Speaks the summary of [period]; window starts follow the device's local midnight. */
    suspend fun speak(core: SpeakerCore, period: Period) {
        val lang = core.prefs.lang
        val dao = core.db.payments()
        val today = Analytics.startOfDay(System.currentTimeMillis())
        // Calendar arithmetic keeps the window on local midnights across clock changes. WEEK and
        // MONTH count today as their last day, so they start 6 and 29 days back.
        val from = Calendar.getInstance().apply {
            timeInMillis = today
            when (period) {
                Period.DAY -> {}
                Period.WEEK -> add(Calendar.DAY_OF_YEAR, -6)
                Period.MONTH -> add(Calendar.DAY_OF_YEAR, -29)
                Period.MTD -> set(Calendar.DAY_OF_MONTH, 1)
            }
        }.timeInMillis
        val got = dao.sum("IN", from)
        if (got.cnt == 0) {
            core.engine.speak(Phrases.noPayments(lang, period))
            return
        }
        val parts = mutableListOf(Phrases.summary(lang, period, got.cnt, SpeechComposer.amountWords(lang, got.total)))
        if (period == Period.DAY) {
            val yesterday = Calendar.getInstance().apply {
                timeInMillis = today; add(Calendar.DAY_OF_YEAR, -1)
            }.timeInMillis
            // percentChange is null when yesterday had no income, and then nothing is compared.
            Goal.percentChange(got.total, dao.sumRange("IN", yesterday, today).total)
                ?.let { parts += Phrases.vsYesterday(lang, it) }
        }
        core.engine.speak(parts.joinToString(". "))
    }
}
