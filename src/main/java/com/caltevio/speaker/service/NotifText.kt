/*
 * Composes the persistent notification text from prefs and, optionally, a database query for
 * today's incoming payments.
 */
package com.caltevio.speaker.service

import android.text.format.DateFormat
import com.caltevio.speaker.core.Analytics
import com.caltevio.speaker.core.Fmt

/** Builds the persistent-notification body: status, plus today's incoming total when enabled. */
object NotifText {
    suspend fun build(core: SpeakerCore): String {
        val p = core.prefs
        val now = System.currentTimeMillis()
        // Branch order matters: being disabled outranks any mute, and an indefinite mute is shown
        // before a timed one.
        val status = when {
            !p.enabled -> "Announcements are off"
            p.mutedUntil == Long.MAX_VALUE -> "Muted until you unmute"
            // Shows the expiry as a clock time, for example "Muted until 3:05 PM".
            p.mutedUntil > now -> "Muted until ${DateFormat.format("h:mm a", p.mutedUntil)}"
            else -> "Listening"
        }
        if (!p.notifTotal) return status
        val day = Analytics.startOfDay(now)
        val inn = core.db.payments().sum("IN", day)
        // Produces, for example, "Listening · Today <money> (4)", with Fmt.money honoring
        // hideAmounts.
        return "$status · Today ${Fmt.money(inn.total, p.hideAmounts)} (${inn.cnt})"
    }
}
