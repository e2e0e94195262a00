/*
 * Bit helpers over a seven-bit weekday mask. Toggling the same day twice restores the mask.
 */
package com.caltevio.speaker.core

/**
 * Bitmask of active weekdays; bit (dayOfWeek - 1) is set when that day is active.
 * ALL = every day.
 */
object DayMask {
    const val ALL = 0b1111111
    fun isActive(mask: Int, dayOfWeek: Int) = (mask shr (dayOfWeek - 1)) and 1 == 1
    fun toggle(mask: Int, dayOfWeek: Int) = mask xor (1 shl (dayOfWeek - 1))
}
