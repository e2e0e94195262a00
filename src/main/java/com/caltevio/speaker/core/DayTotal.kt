package com.caltevio.speaker.core

/** Received and sent totals for one day. */
data class DayTotal(
    val dayStart: Long,
    val label: String,
    val received: Double,
    val sent: Double,
)
