/*
 * Counts notifications at each stage through four counters that callers bump, and keeps the newest
 * ignored notifications for display. `ignore`, `recent` and `clear` share one lock over the deque,
 * and `recent` returns a snapshot copy so readers never see it change. `clear` empties the entries
 * and resets only the ignored count.
 */
package com.caltevio.speaker.service

import com.caltevio.speaker.core.PaymentParser

/**
 * Rolling, in-memory log of recently ignored notifications, plus running counters.
 */
object DebugLog {
    data class Entry(val time: Long, val pkg: String, val reason: String, val text: String)

    @Volatile var seen: Int = 0; private set      // total notifications received
    @Volatile var saved: Int = 0; private set     // total stored as payments
    @Volatile var ignored: Int = 0; private set   // total ignored
    @Volatile var spoken: Int = 0; private set    // total announced aloud

    private val entries = ArrayDeque<Entry>()
    private const val MAX = 40

    fun notificationSeen() { seen++ }
    fun announced() { spoken++ }
    fun stored() { saved++ }

    @Synchronized
    fun ignore(pkg: String, reason: String, text: String) {
        ignored++
        // Keep only a masked, truncated copy of the text; newest first, capped at MAX.
        val masked = PaymentParser.maskForStorage(text.take(300))
        // New entries go to the front, so `recent()` lists newest first; once a 41st entry
        // arrives, the loop drops the oldest one, leaving 40.
        entries.addFirst(Entry(System.currentTimeMillis(), pkg, reason, masked))
        while (entries.size > MAX) entries.removeLast()
    }

    @Synchronized
    fun recent(): List<Entry> = entries.toList()

    @Synchronized
    fun clear() {
        entries.clear()
        ignored = 0
    }
}
