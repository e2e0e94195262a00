/*
 * Holds one payment's amount, direction, optional source and person, and raw text.
 */
package com.caltevio.speaker.core

data class Payment(
    val amount: Double,
    val direction: Direction,
    val source: String?,
    val person: String?,
    val raw: String
)
