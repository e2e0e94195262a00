/*
 * One spoken or detected payment stored as a Room row. The unique index over time, amount,
 * direction and person defines what the DAO's IGNORE and REPLACE inserts treat as the same
 * payment.
 */
package com.caltevio.speaker.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * SQLite treats NULLs as distinct in unique indexes, so rows with a null person never collide with
 * each other.
 */
@Entity(
    tableName = "payments",
    indices = [Index(value = ["time", "amount", "direction", "person"], unique = true)]
)
data class PaymentEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val time: Long,
    val amount: Double,
    val direction: String,   // "IN" | "OUT"
    val source: String?,
    val person: String?,     // counterparty, may be null
    val spoken: String,      // exact sentence spoken
    val rawText: String,
    val pkg: String,
    val wasSpoken: Boolean,
    val note: String? = null,
    val starred: Boolean = false,
    val category: String? = null,
    val balance: Double? = null
)
