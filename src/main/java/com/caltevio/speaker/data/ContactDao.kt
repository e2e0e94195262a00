/*
 * Room access to the contacts table: a Flow of every saved name that re-emits whenever the table
 * changes, a one-shot read of the same list, and upserts that add a contact or overwrite the
 * display name of one already saved under the same match.
 */
package com.caltevio.speaker.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactDao {

    @Query("SELECT * FROM contacts")
    fun observeAll(): Flow<List<ContactEntity>>

    @Query("SELECT * FROM contacts")
    suspend fun all(): List<ContactEntity>

    /**
     * Inserts the contact, or when its match is already stored, updates that row's display name.
     */
    @Upsert
    suspend fun upsert(c: ContactEntity)

    /**
     * Upserts each contact in turn inside one transaction.
     */
    @Upsert
    suspend fun upsertAll(list: List<ContactEntity>)
}
