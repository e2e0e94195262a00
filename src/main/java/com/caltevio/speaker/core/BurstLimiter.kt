/*
 * Keeps a queue of accepted timestamps, pruned on each call, to cap events within a sliding
 * window.
 */
package com.caltevio.speaker.core

/** Allows at most [limit] allow()-approved events in any rolling [windowMs]. */
class BurstLimiter(private val limit: Int, private val windowMs: Long = 20_000L) {
    private val times = ArrayDeque<Long>()

    @Synchronized
    fun allow(now: Long): Boolean {
        if (limit <= 0) return true
        while (times.isNotEmpty() && now - times.first() > windowMs) times.removeFirst()
        // Refused calls record no timestamp.
        if (times.size >= limit) return false
        times.addLast(now)
        return true
    }
}
