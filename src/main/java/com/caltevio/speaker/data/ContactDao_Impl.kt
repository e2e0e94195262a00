/*
 * Implements ContactDao over a RoomDatabase for the two-column `contacts` table. One upsert
 * adapter, built once in init, pairs a plain INSERT with an UPDATE keyed by match: when the insert
 * fails on the primary key, the row is updated instead. Reads prepare their own statement, step
 * through the rows and rebuild ContactEntity values column by column. Suspend methods run through
 * performSuspending: reads pass read-only true and transaction false, and writes pass the reverse.
 * observeAll instead returns a Flow from createFlow that runs the query again when `contacts`
 * changes. Each statement is closed in a finally block.
 */
package com.caltevio.speaker.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class ContactDao_Impl(
  db: RoomDatabase,
) : ContactDao {
  /**
   * Shared by every method. It is passed to performSuspending or createFlow, which supply the
   * connection each statement is prepared on.
   */
  private val db: RoomDatabase

  /**
   * Backs upsert and upsertAll. The insert half has no conflict clause, so a match already in the
   * table fails it with a constraint error; the adapter catches that error and runs the update
   * half for the same entity.
   */
  private val upsertAdapter: EntityUpsertAdapter<ContactEntity>

  init {
    this.db = db
    this.upsertAdapter = EntityUpsertAdapter<ContactEntity>(object :
        EntityInsertAdapter<ContactEntity>() {
      // `match` is an SQL keyword, so the column names are always quoted.
      protected override fun createQuery(): String =
          "INSERT INTO `contacts` (`match`,`display`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ContactEntity) {
        statement.bindText(1, entity.match)
        statement.bindText(2, entity.display)
      }
    }, object : EntityDeleteOrUpdateAdapter<ContactEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `contacts` SET `match` = ?,`display` = ? WHERE `match` = ?"

      // Positions 1 and 2 set the columns; position 3 finds the row by its unchanged key.
      protected override fun bind(statement: SQLiteStatement, entity: ContactEntity) {
        statement.bindText(1, entity.match)
        statement.bindText(2, entity.display)
        statement.bindText(3, entity.match)
      }
    })
  }

  public override suspend fun upsert(c: ContactEntity): Unit = performSuspending(db, false, true) {
      _connection ->
    upsertAdapter.upsert(_connection, c)
  }

  /**
   * Runs the whole list inside one transaction on one connection, so observeAll collectors see
   * one change for the batch. An empty list writes nothing.
   */
  public override suspend fun upsertAll(list: List<ContactEntity>): Unit = performSuspending(db,
      false, true) { _connection ->
    upsertAdapter.upsert(_connection, list)
  }

  /**
   * Not a suspend function. The query runs when the Flow is collected, and runs again whenever
   * Room reports a change to `contacts`. Each emission is the whole table.
   */
  public override fun observeAll(): Flow<List<ContactEntity>> {
    return createFlow(db, false, arrayOf("contacts")) { _connection ->
      readAll(_connection)
    }
  }

  /** The same rows as observeAll, read once. */
  public override suspend fun all(): List<ContactEntity> {
    return performSuspending(db, true, false) { _connection ->
      readAll(_connection)
    }
  }

  /** Every row of `contacts`. Both columns are NOT NULL, so they are read without a NULL check. */
  private fun readAll(_connection: SQLiteConnection): List<ContactEntity> {
    val _sql: String = "SELECT * FROM contacts"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfMatch: Int = getColumnIndexOrThrow(_stmt, "match")
      val _columnIndexOfDisplay: Int = getColumnIndexOrThrow(_stmt, "display")
      val _result: MutableList<ContactEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: ContactEntity
        val _tmpMatch: String
        _tmpMatch = _stmt.getText(_columnIndexOfMatch)
        val _tmpDisplay: String
        _tmpDisplay = _stmt.getText(_columnIndexOfDisplay)
        _item = ContactEntity(_tmpMatch,_tmpDisplay)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Returns an empty list: both fields are plain text and none goes through a converter class.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
