package com.caltevio.speaker.core

// Extra details for a spoken transaction.
data class Extras(
    val tag: String? = null,
    val vip: Boolean = false,
    val newSender: Boolean = false,
    val time: Pair<Int, Int>? = null,
    val balance: Double? = null,      // null = unknown
    val dayTotal: Double? = null,
    val dayCount: Int? = null,
    val goalReached: Boolean = false,
)
