/*
 * Holds one ledger transaction as the analytics and the home screen read it: when it happened,
 * how much, whether the money came in, and the optional source, person and category. Callers
 * build it from a stored PaymentEntity, with isIn true for the "IN" direction.
 */
package com.caltevio.speaker.core

/** One row of the ledger that Analytics aggregates. */
data class Tx(
    val time: Long,
    val amount: Double,
    val isIn: Boolean,
    val source: String?,
    val person: String?,
    val category: String?,
)
