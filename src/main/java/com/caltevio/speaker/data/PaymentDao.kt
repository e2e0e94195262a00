/*
 * Room access to the payments table: inserts that skip or overwrite rows colliding on the entity's
 * unique index, substring and filtered searches, count/sum aggregates mapped into SumRow, and
 * per-row updates and deletes. Only last3 returns a Flow, which re-emits whenever the table
 * changes; every other call is a one-shot suspend function.
 */
package com.caltevio.speaker.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PaymentDao {

    /**
     * With IGNORE, a row duplicating time, amount, direction and person is dropped and the
     * returned row id is -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(p: PaymentEntity): Long

    /**
     * With REPLACE, any conflicting row, whether by id or by the unique index, is deleted before
     * the new one is inserted.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun reinsert(p: PaymentEntity)

    @Query("SELECT * FROM payments ORDER BY time DESC LIMIT 3")
    fun last3(): Flow<List<PaymentEntity>>

    @Query("""
        SELECT * FROM payments
         WHERE (:q = '' OR spoken LIKE '%' || :q || '%' OR rawText LIKE '%' || :q || '%'
                OR person LIKE '%' || :q || '%' OR note LIKE '%' || :q || '%'
                OR category LIKE '%' || :q || '%')
           AND (:dir = '' OR direction = :dir)
           AND time >= :since
         ORDER BY time DESC LIMIT :limit
    """)
    /**
     * An empty q matches every row, an empty dir matches both directions, and since is inclusive.
     * A null column yields no match for its own LIKE while the other ORs still apply, and SQLite
     * LIKE ignores ASCII case.
     */
    suspend fun search(q: String, dir: String, since: Long, limit: Int): List<PaymentEntity>

    // Extended search: date range + source app + min amount + starred +
    // muted-package + sort order.
    @Query("""
        SELECT * FROM payments
         WHERE (:q = '' OR spoken LIKE '%' || :q || '%' OR rawText LIKE '%' || :q || '%'
                OR person LIKE '%' || :q || '%' OR note LIKE '%' || :q || '%'
                OR category LIKE '%' || :q || '%')
           AND (:dir = '' OR direction = :dir)
           AND time >= :since AND (:until = 0 OR time <= :until)
           AND (:source IS NULL OR source = :source)
           AND (:category IS NULL OR category = :category)
           AND (:starred = 0 OR starred = 1)
           AND (:mutedOnly = 0 OR pkg IN (SELECT pkg FROM muted_packages))
           AND amount >= :minAmt
         ORDER BY CASE WHEN :sort = 1 THEN amount ELSE 0 END DESC,
                  CASE WHEN :sort = 0 THEN time ELSE 0 END DESC
         LIMIT :limit
    """)
    /**
     * An until of 0 means no upper bound, a null source or category skips that filter, and starred
     * and mutedOnly act as 0/1 switches. With sort 1, the first CASE orders by amount descending
     * and the second is constant; with sort 0 it is the reverse, giving newest first.
     */
    suspend fun searchPlus(
        q: String, dir: String, since: Long, until: Long, source: String?,
        category: String?, starred: Int, mutedOnly: Int, minAmt: Double, sort: Int, limit: Int
    ): List<PaymentEntity>

    @Query("DELETE FROM payments")
    suspend fun deleteAll()

    @Query("""
        SELECT COUNT(*) AS cnt, COALESCE(SUM(amount), 0) AS total
          FROM payments WHERE direction = :dir AND time >= :since AND wasSpoken = 0
    """)
    /**
     * Covers only rows never announced (wasSpoken = 0). COALESCE makes total 0 rather than null
     * when nothing matches.
     */
    suspend fun sumUnspoken(dir: String, since: Long): SumRow

    @Query("SELECT COUNT(*) FROM payments")
    suspend fun count(): Int

    @Query("""
        SELECT COUNT(*) FROM payments WHERE person = :person
           OR person LIKE '%' || :person || '%'
           OR :person LIKE '%' || person || '%'
    """)
    /**
     * Counts exact matches plus rows where either name contains the other, so "Ram" matches "Ram
     * Kumar", "Ramesh" and "Ra". A null person never matches.
     */
    suspend fun countPerson(person: String): Int

    @Query("""
        SELECT COUNT(*) AS cnt, COALESCE(SUM(amount), 0) AS total
          FROM payments WHERE direction = :dir AND time >= :since
    """)
    suspend fun sum(dir: String, since: Long): SumRow

    @Query("""
        SELECT COUNT(*) AS cnt, COALESCE(SUM(amount), 0) AS total
          FROM payments WHERE direction = :dir AND time >= :from AND time < :to
    """)
    /**
     * The range is half-open, from inclusive and to exclusive, so back-to-back ranges never count
     * a payment twice.
     */
    suspend fun sumRange(dir: String, from: Long, to: Long): SumRow

    @Query("DELETE FROM payments WHERE time < :before")
    suspend fun deleteOlderThan(before: Long)

    /**
     * Returns rows oldest first.
     */
    @Query("SELECT * FROM payments ORDER BY time ASC")
    suspend fun all(): List<PaymentEntity>

    /**
     * Rows hitting the unique index are skipped silently, and the rest of the list is still
     * inserted.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(list: List<PaymentEntity>)

    @Query("SELECT * FROM payments WHERE id = :id")
    suspend fun byId(id: Long): PaymentEntity?

    @Query("UPDATE payments SET category = :category WHERE id = :id")
    suspend fun setCategory(id: Long, category: String?)

    @Query("UPDATE payments SET starred = :starred WHERE id = :id")
    suspend fun setStarred(id: Long, starred: Boolean)

    @Query("UPDATE payments SET note = :note WHERE id = :id")
    suspend fun setNote(id: Long, note: String?)

    /**
     * Returns each non-empty source name once, in alphabetical order.
     */
    @Query("SELECT DISTINCT source FROM payments WHERE source IS NOT NULL AND source != '' ORDER BY source")
    suspend fun sources(): List<String>

    @Query("DELETE FROM payments WHERE id = :id")
    suspend fun deleteById(id: Long)
}
