/*
 * Turns a list of ledger transactions into dashboard figures: per-day in/out totals, rankings by
 * source and by person, hour and weekday histograms, category totals and single summary numbers.
 * Every function is stateless, reads only the list it is given, and splits money by the isIn flag.
 * Time bucketing always uses Calendar.getInstance(), so results follow the device's default time
 * zone.
 */
package com.caltevio.speaker.core

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Pure analytics over the transaction ledger — aggregation only, no Android deps. */
object Analytics {

    /** Local midnight of the day containing [t]. */
    fun startOfDay(t: Long): Long = Calendar.getInstance().apply {
        // Copies the instant into a fresh Calendar and zeroes the time fields, so every moment of
        // a day maps to that day's local midnight.
        timeInMillis = t
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /** Last [days] days (oldest → newest) with label + in/out totals. */
    fun daily(list: List<Tx>, days: Int, now: Long): List<DayTotal> {
        // Windows of up to a week label each day with a short weekday name. Longer windows use the
        // day-of-month number.
        val fmt = SimpleDateFormat(if (days <= 7) "EEE" else "d", Locale.getDefault())
        val today = startOfDay(now)
        // Counts down from days-1 to 0 so the oldest day comes first. For example, days = 3 gives
        // offsets 2, 1, 0, and days ≤ 0 yields an empty list.
        return (days - 1 downTo 0).map { offset ->
            val start = Calendar.getInstance().apply {
                timeInMillis = today; add(Calendar.DAY_OF_YEAR, -offset)
            }.timeInMillis
            val end = Calendar.getInstance().apply {
                // The end is the next local midnight, found by calendar arithmetic, so month and
                // year boundaries roll over correctly.
                timeInMillis = start; add(Calendar.DAY_OF_YEAR, 1)
            }.timeInMillis
            // The window is half-open, so a transaction at exactly midnight belongs to the new day
            // and never to both.
            val day = list.filter { it.time >= start && it.time < end }
            DayTotal(
                start,
                fmt.format(start),
                day.filter { it.isIn }.sumOf { it.amount },
                day.filter { !it.isIn }.sumOf { it.amount },
            )
        }
    }

    /**
     * Groups by source, splits each group's amounts by direction, and orders the rows by their
     * total, largest first.
     */
    fun bySource(list: List<Tx>): List<SourceTotal> =
        list.groupBy { it.source }.map { (src, txs) ->
            SourceTotal(src, txs.size, txs.filter { it.isIn }.sumOf { it.amount }, txs.filter { !it.isIn }.sumOf { it.amount })
        }.sortedByDescending { it.total }

    /**
     * Only incoming payments with a non-blank person are counted, so the !! below cannot throw.
     * When totals tie, the rows keep group order, and limit caps how many are returned.
     */
    fun topSenders(list: List<Tx>, limit: Int = 5): List<PersonTotal> =
        list.filter { it.isIn && !it.person.isNullOrBlank() }
            .groupBy { it.person!! }
            .map { (p, txs) -> PersonTotal(p, txs.size, txs.sumOf { it.amount }) }
            .sortedByDescending { it.total }
            .take(limit)

    /**
     * Gives the local hour 0–23, matching the indices byHour uses.
     */
    private fun hourOf(t: Long) = Calendar.getInstance().apply { timeInMillis = t }.get(Calendar.HOUR_OF_DAY)

    /** Hour of day (0-23) with the most payments. */
    fun busiestHour(list: List<Tx>): Int? =
        list.groupBy { hourOf(it.time) }.maxByOrNull { it.value.size }?.key

    /**
     * Returns null when no transaction has the requested direction. Among equal amounts, the
     * earliest one in the list wins.
     */
    fun largest(list: List<Tx>, received: Boolean): Tx? =
        list.filter { it.isIn == received }.maxByOrNull { it.amount }

    fun averageReceived(list: List<Tx>): Double {
        val ins = list.filter { it.isIn }
        // The empty check avoids dividing by zero. Incoming amounts of 100 and 300 average to
        // 200.0.
        return if (ins.isEmpty()) 0.0 else ins.sumOf { it.amount } / ins.size
    }

    /** Received amount by day-of-week, index 0 = Sunday … 6 = Saturday. */
    fun byWeekday(list: List<Tx>): DoubleArray {
        val out = DoubleArray(7)
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 lands in 0–6.
        list.filter { it.isIn }.forEach { tx ->
            val dow = Calendar.getInstance().apply { timeInMillis = tx.time }.get(Calendar.DAY_OF_WEEK) - 1
            out[dow] += tx.amount
        }
        return out
    }

    /** Payment count per hour of day (index 0-23), both directions. */
    fun byHour(list: List<Tx>): IntArray {
        val out = IntArray(24)
        // Counts every transaction, whatever its direction or amount.
        list.forEach { out[hourOf(it.time)] += 1 }
        return out
    }

    /**
     * Result row for byCategory, holding the payment count and the summed incoming amount for one
     * category.
     */
    data class CategoryTotal(val category: String, val count: Int, val total: Double)

    /** Income grouped by the payment category, largest first. */
    fun byCategory(list: List<Tx>): List<CategoryTotal> =
        list.filter { it.isIn && !it.category.isNullOrBlank() }
            .groupBy { it.category!! }
            .map { (cat, txs) -> CategoryTotal(cat, txs.size, txs.sumOf { it.amount }) }
            .sortedByDescending { it.total }

    /** Distinct payers who have paid at least [min] times — the regular customers. */
    fun regulars(list: List<Tx>, min: Int = 3): Int =
        list.filter { it.isIn && !it.person.isNullOrBlank() }
            .groupBy { it.person!! }
            .count { it.value.size >= min }

    /** Net for a window: received − paid out. */
    fun net(list: List<Tx>): Double =
        list.filter { it.isIn }.sumOf { it.amount } - list.filter { !it.isIn }.sumOf { it.amount }
}
