/*
 * Pure goal arithmetic that gives a progress fraction, a reached flag and a rounded percent change
 * against a previous total.
 */
package com.caltevio.speaker.core

/** Goal progress maths. No UI, no state. */
object Goal {
    /**
     * A goal of zero or less gives 0, and 150 of 100 clamps to 1.
     */
    fun progress(received: Double, goal: Int): Float =
        if (goal > 0) (received / goal).toFloat().coerceIn(0f, 1f) else 0f

    fun reached(received: Double, goal: Int): Boolean = goal > 0 && received >= goal

    /** Percentage change versus previous total; null when there is no previous total. */
    fun percentChange(now: Double, before: Double): Int? =
        if (before <= 0.0) null else Math.round((now - before) / before * 100.0).toInt()
}
