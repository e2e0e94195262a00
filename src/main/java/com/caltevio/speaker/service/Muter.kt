/*
 * Muter keeps silence state in core.prefs (enabled, mutedStart, mutedUntil) and keeps one
 * WorkManager job named "missed" in step with it. Each way out of silence cancels that job. When
 * missedSummary is set, it then launches speakMissed on a background scope with the recorded start
 * time, so a single announcement covers every payment left unspoken since then.
 */
package com.caltevio.speaker.service

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.caltevio.speaker.core.Phrases
import com.caltevio.speaker.core.SpeechComposer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Centralized silence logic. speakMissed() announces one summary of the payments not spoken while silent;
 *  a timed mute is summarized by MissedSummaryWorker at the moment it expires. */
object Muter {
    /**
     * SupervisorJob keeps one failed summary from cancelling the scope for later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * For example, ms = 3_600_000 sets the expiry one hour from now.
     */
    fun muteFor(ctx: Context, ms: Long) = muteUntil(ctx, System.currentTimeMillis() + ms)

    fun muteUntil(ctx: Context, until: Long) {
        val core = SpeakerCore.get(ctx)
        // mutedStart is set only when this call starts a silence, so muting again or extending a
        // mute keeps the start of the summary window.
        if (core.prefs.enabled && core.prefs.mutedUntil <= System.currentTimeMillis())
            core.prefs.mutedStart = System.currentTimeMillis()
        core.prefs.mutedUntil = until
        val wm = WorkManager.getInstance(ctx.applicationContext)
        // Long.MAX_VALUE means an indefinite mute with no expiry to schedule, so any pending
        // summary job is dropped.
        if (until == Long.MAX_VALUE) {
            wm.cancelUniqueWork("missed")
        } else {
            // An until already in the past gives a delay of 0, so the worker runs at once.
            val delay = (until - System.currentTimeMillis()).coerceAtLeast(0)
            val req = OneTimeWorkRequest.Builder(MissedSummaryWorker::class.java)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS).build()
            // REPLACE keeps at most one pending summary, and the newest mute's timer wins.
            wm.enqueueUniqueWork("missed", ExistingWorkPolicy.REPLACE, req)
        }
    }

    fun unmute(ctx: Context) {
        val core = SpeakerCore.get(ctx)
        // Read before clearing, so the summary window starts at the latest mute.
        val since = core.prefs.mutedStart
        core.prefs.mutedUntil = 0L
        WorkManager.getInstance(ctx.applicationContext).cancelUniqueWork("missed")
        if (core.prefs.missedSummary) scope.launch { speakMissed(core, since) }
    }

    /** Re-enables announcements and clears any mute; summarizes missed payments if it was silent. */
    fun resume(ctx: Context) {
        val core = SpeakerCore.get(ctx)
        // True when announcements were off or a timed mute was still running, that is, when this
        // call really ends a silence.
        val wasSilent = !core.prefs.enabled || core.prefs.mutedUntil > System.currentTimeMillis()
        val since = core.prefs.mutedStart
        core.prefs.enabled = true
        core.prefs.mutedUntil = 0L
        WorkManager.getInstance(ctx.applicationContext).cancelUniqueWork("missed")
        if (wasSilent && core.prefs.missedSummary) scope.launch { speakMissed(core, since) }
    }

    fun setEnabled(ctx: Context, on: Boolean) {
        val core = SpeakerCore.get(ctx)
        // An unchanged state returns early, so mutedStart is not overwritten and no summary is
        // spoken twice.
        if (core.prefs.enabled == on) return
        if (!on) core.prefs.mutedStart = System.currentTimeMillis()
        core.prefs.enabled = on
        if (on && core.prefs.missedSummary) {
            val since = core.prefs.mutedStart
            scope.launch { speakMissed(core, since) }
        }
    }

    suspend fun speakMissed(core: SpeakerCore, since: Long) {
        // A start of 0 or less means no mute start was recorded, so there is nothing to summarize.
        if (since <= 0) return
        val inn = core.db.payments().sumUnspoken("IN", since)
        // No missed incoming payments means nothing is spoken.
        if (inn.cnt == 0) return
        val lang = core.prefs.lang
        // Only "IN" payments are counted, and their total is turned into words in the current
        // language.
        core.engine.speak(Phrases.missed(lang, inn.cnt, SpeechComposer.amountWords(lang, inn.total)))
    }
}
