/*
 * One saved name as a Room row in the `contacts` table: the text to look for in a payment's
 * person (a phone number or a name) and the name to say in its place. Export writes and reads the
 * same two fields as the JSON keys "match" and "display".
 */
package com.caltevio.speaker.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * match is the primary key, so saving the same match again replaces its display name instead of
 * adding a second row.
 */
@Entity(tableName = "contacts")
data class ContactEntity(
    @PrimaryKey val match: String,
    val display: String
)
