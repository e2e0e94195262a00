/*
 * Implements PaymentDao over a RoomDatabase for one `payments` table of fourteen columns. Two
 * insert adapters, built once in init, write PaymentEntity rows. Every query method prepares its
 * own SQL statement, binds arguments by 1-based position, steps through the rows and rebuilds
 * PaymentEntity or SumRow values column by column. Suspend methods run through performSuspending:
 * reads pass read-only true and transaction false, and writes pass the reverse. last3 instead
 * returns a Flow from createFlow that runs the query again when `payments` changes. Each statement
 * is closed in a finally block, so a failed bind or row mapping still releases it.
 */
package com.caltevio.speaker.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class PaymentDao_Impl(
  db: RoomDatabase,
) : PaymentDao {
  /**
   * Shared by every method. It is passed to performSuspending or createFlow, which supply the
   * connection each statement is prepared on.
   */
  private val db: RoomDatabase

  /**
   * Backs insert and insertAll. Under OR ABORT, a row that breaks a constraint (for example a
   * non-zero id already in the table) fails the statement with an exception instead of overwriting
   * the existing row.
   */
  private val insertAbortAdapter: EntityInsertAdapter<PaymentEntity>

  /**
   * Backs reinsert only. Under OR REPLACE, a row that conflicts on a unique or primary key is
   * deleted and the new row is written in its place, so an edited entity can be saved whole under
   * its existing id.
   */
  private val insertReplaceAdapter: EntityInsertAdapter<PaymentEntity>

  init {
    this.db = db
    this.insertAbortAdapter = object : EntityInsertAdapter<PaymentEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL and passes any other id through unchanged. For
      // example id 0 becomes NULL while id 42 stays 42, so unsaved entities built with id 0 are
      // not stored under the literal key 0.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `payments` (`id`,`time`,`amount`,`direction`,`source`,`person`,`spoken`,`rawText`,`pkg`,`wasSpoken`,`note`,`starred`,`category`,`balance`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter positions 1 to 14 must follow the column list in createQuery exactly. Adding or
      // reordering a column means changing both, and the same binding in insertReplaceAdapter as
      // well.
      protected override fun bind(statement: SQLiteStatement, entity: PaymentEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.time)
        statement.bindDouble(3, entity.amount)
        statement.bindText(4, entity.direction)
        // Nullable fields are copied to a local first, so the null check and the bind see the same
        // value. A null binds SQL NULL rather than text.
        val _tmpSource: String? = entity.source
        if (_tmpSource == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpSource)
        }
        val _tmpPerson: String? = entity.person
        if (_tmpPerson == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpPerson)
        }
        statement.bindText(7, entity.spoken)
        statement.bindText(8, entity.rawText)
        statement.bindText(9, entity.pkg)
        // Booleans are stored as integers, true as 1 and false as 0. Every reader below turns them
        // back with `!= 0`, and searchPlus and sumUnspoken filter on these literal values.
        val _tmp: Int = if (entity.wasSpoken) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        val _tmpNote: String? = entity.note
        if (_tmpNote == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpNote)
        }
        val _tmp_1: Int = if (entity.starred) 1 else 0
        statement.bindLong(12, _tmp_1.toLong())
        val _tmpCategory: String? = entity.category
        if (_tmpCategory == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpCategory)
        }
        // balance is the only nullable number. A null balance stays NULL in the table rather than
        // becoming 0.0, so the readers can tell "unknown" apart from zero.
        val _tmpBalance: Double? = entity.balance
        if (_tmpBalance == null) {
          statement.bindNull(14)
        } else {
          statement.bindDouble(14, _tmpBalance)
        }
      }
    }
    // Binds the same fourteen values in the same order as insertAbortAdapter. Only the conflict
    // clause of the SQL differs, so any change to one bind method must be made in both.
    this.insertReplaceAdapter = object : EntityInsertAdapter<PaymentEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `payments` (`id`,`time`,`amount`,`direction`,`source`,`person`,`spoken`,`rawText`,`pkg`,`wasSpoken`,`note`,`starred`,`category`,`balance`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PaymentEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.time)
        statement.bindDouble(3, entity.amount)
        statement.bindText(4, entity.direction)
        val _tmpSource: String? = entity.source
        if (_tmpSource == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpSource)
        }
        val _tmpPerson: String? = entity.person
        if (_tmpPerson == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpPerson)
        }
        statement.bindText(7, entity.spoken)
        statement.bindText(8, entity.rawText)
        statement.bindText(9, entity.pkg)
        val _tmp: Int = if (entity.wasSpoken) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        val _tmpNote: String? = entity.note
        if (_tmpNote == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpNote)
        }
        val _tmp_1: Int = if (entity.starred) 1 else 0
        statement.bindLong(12, _tmp_1.toLong())
        val _tmpCategory: String? = entity.category
        if (_tmpCategory == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpCategory)
        }
        val _tmpBalance: Double? = entity.balance
        if (_tmpBalance == null) {
          statement.bindNull(14)
        } else {
          statement.bindDouble(14, _tmpBalance)
        }
      }
    }
  }

  /**
   * insertAndReturnId yields the rowid SQLite assigned to the new row. That is the stored id,
   * including one chosen when a 0 id was turned into NULL. A constraint conflict throws instead of
   * returning.
   */
  public override suspend fun insert(p: PaymentEntity): Long = performSuspending(db, false, true) {
      _connection ->
    val _result: Long = insertAbortAdapter.insertAndReturnId(_connection, p)
    _result
  }

  /**
   * Runs the whole list inside one transaction on one connection. If any row aborts, the exception
   * propagates out of the block and the batch is not committed. An empty list runs no inserts.
   */
  public override suspend fun insertAll(list: List<PaymentEntity>): Unit = performSuspending(db,
      false, true) { _connection ->
    insertAbortAdapter.insert(_connection, list)
  }

  /**
   * Returns nothing, unlike insert. Callers that need the stored id must already know it, which is
   * the usual case for replacing an existing row.
   */
  public override suspend fun reinsert(p: PaymentEntity): Unit = performSuspending(db, false, true)
      { _connection ->
    insertReplaceAdapter.insert(_connection, p)
  }

  public override suspend fun search(
    q: String,
    dir: String,
    since: Long,
    limit: Int,
  ): List<PaymentEntity> {
    // An empty dir or empty q turns its filter off through the `? = ''` test. Otherwise direction
    // must match exactly and q is a substring match against person, source, rawText or the amount
    // rendered as text. For example, q "12" matches an amount of 125.5 because its text "125.5"
    // contains "12". NULL person or source values simply fail their LIKE. since is inclusive, and
    // the newest rows come first.
    val _sql: String = """
        |SELECT * FROM payments
        |           WHERE (? = '' OR direction = ?)
        |             AND (? = '' OR person LIKE '%' || ? || '%' OR source LIKE '%' || ? || '%'
        |                  OR rawText LIKE '%' || ? || '%' OR CAST(amount AS TEXT) LIKE '%' || ? || '%')
        |             AND time >= ?
        |           ORDER BY time DESC LIMIT ?
        """.trimMargin()
    // Read-only and outside a transaction, since the block only reads.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // _argIndex tracks the current placeholder. The order here must mirror the `?` order in
      // _sql: 1–2 dir, 3–7 q, 8 since, 9 limit.
      var _argIndex: Int = 1
      try {
        // Every `?` is a separate parameter even when it carries the same value, so dir is bound
        // at both of its places and q at all five of its places.
        _stmt.bindText(_argIndex, dir)
        _argIndex = 2
        _stmt.bindText(_argIndex, dir)
        _argIndex = 3
        _stmt.bindText(_argIndex, q)
        _argIndex = 4
        _stmt.bindText(_argIndex, q)
        _argIndex = 5
        _stmt.bindText(_argIndex, q)
        _argIndex = 6
        _stmt.bindText(_argIndex, q)
        _argIndex = 7
        _stmt.bindText(_argIndex, q)
        _argIndex = 8
        _stmt.bindLong(_argIndex, since)
        _argIndex = 9
        // In SQLite a negative LIMIT means no limit, so a caller can pass -1 to get every matching
        // row.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Columns are found by name because the query uses SELECT *. If a listed column is missing
        // from the table, getColumnIndexOrThrow throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTime: Int = getColumnIndexOrThrow(_stmt, "time")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfPerson: Int = getColumnIndexOrThrow(_stmt, "person")
        val _columnIndexOfSpoken: Int = getColumnIndexOrThrow(_stmt, "spoken")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
        val _columnIndexOfPkg: Int = getColumnIndexOrThrow(_stmt, "pkg")
        val _columnIndexOfWasSpoken: Int = getColumnIndexOrThrow(_stmt, "wasSpoken")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfStarred: Int = getColumnIndexOrThrow(_stmt, "starred")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfBalance: Int = getColumnIndexOrThrow(_stmt, "balance")
        val _result: MutableList<PaymentEntity> = mutableListOf()
        // step returns false once the rows run out. A query that matches nothing returns an empty
        // list, never null.
        while (_stmt.step()) {
          val _item: PaymentEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTime: Long
          _tmpTime = _stmt.getLong(_columnIndexOfTime)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpDirection: String
          // direction, spoken, rawText and pkg are read without a NULL check, so they are expected
          // to always hold text. The columns checked with isNull map to the entity's nullable
          // fields.
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpSource: String?
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource)
          }
          val _tmpPerson: String?
          if (_stmt.isNull(_columnIndexOfPerson)) {
            _tmpPerson = null
          } else {
            _tmpPerson = _stmt.getText(_columnIndexOfPerson)
          }
          val _tmpSpoken: String
          _tmpSpoken = _stmt.getText(_columnIndexOfSpoken)
          val _tmpRawText: String
          _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          val _tmpPkg: String
          _tmpPkg = _stmt.getText(_columnIndexOfPkg)
          val _tmpWasSpoken: Boolean
          val _tmp: Int
          // Any non-zero stored integer reads back as true. This matches the 1/0 written by the
          // insert adapters and by setStarred.
          _tmp = _stmt.getLong(_columnIndexOfWasSpoken).toInt()
          _tmpWasSpoken = _tmp != 0
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpStarred: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfStarred).toInt()
          _tmpStarred = _tmp_1 != 0
          val _tmpCategory: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          }
          val _tmpBalance: Double?
          if (_stmt.isNull(_columnIndexOfBalance)) {
            _tmpBalance = null
          } else {
            _tmpBalance = _stmt.getDouble(_columnIndexOfBalance)
          }
          // Arguments are positional and must stay in PaymentEntity's constructor order. If that
          // constructor is reordered, values of the same type (the String fields) would be swapped
          // silently.
          _item =
              PaymentEntity(_tmpId,_tmpTime,_tmpAmount,_tmpDirection,_tmpSource,_tmpPerson,_tmpSpoken,_tmpRawText,_tmpPkg,_tmpWasSpoken,_tmpNote,_tmpStarred,_tmpCategory,_tmpBalance)
          _result.add(_item)
        }
        _result
      } finally {
        // Runs on success, on an exception and on an early return alike, so a statement is never
        // left open on the connection.
        _stmt.close()
      }
    }
  }

  /**
   * A wider form of search. It adds an exclusive upper time bound, exact source and category
   * filters, starred-only and not-yet-spoken-only switches, a minimum amount, a choice of sort
   * order, and matches q against note as well.
   */
  public override suspend fun searchPlus(
    q: String,
    dir: String,
    since: Long,
    until: Long,
    source: String?,
    category: String?,
    starred: Int,
    mutedOnly: Int,
    minAmt: Double,
    sort: Int,
    limit: Int,
  ): List<PaymentEntity> {
    // Each ORDER BY CASE is NULL for every row unless sort equals its number, so only one key has
    // any effect. Take sort = 2: the first two CASEs are all NULL, the third orders by amount
    // descending, and the fourth is all NULL. A sort outside 0–3 leaves every key NULL, so the
    // order is not defined. The time range is half-open: since ≤ time < until.
    val _sql: String = """
        |SELECT * FROM payments
        |           WHERE (? = '' OR direction = ?)
        |             AND (? = '' OR person LIKE '%' || ? || '%' OR source LIKE '%' || ? || '%' OR rawText LIKE '%' || ? || '%'
        |                  OR note LIKE '%' || ? || '%' OR CAST(amount AS TEXT) LIKE '%' || ? || '%')
        |             AND time >= ? AND time < ?
        |             AND (? = '' OR source = ?)
        |             AND (? = '' OR category = ?)
        |             AND (? = 0 OR starred = 1)
        |             AND (? = 0 OR wasSpoken = 0)
        |             AND amount >= ?
        |           ORDER BY
        |             CASE WHEN ? = 0 THEN time END DESC,
        |             CASE WHEN ? = 1 THEN time END ASC,
        |             CASE WHEN ? = 2 THEN amount END DESC,
        |             CASE WHEN ? = 3 THEN amount END ASC
        |           LIMIT ?
        """.trimMargin()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The bind order must mirror _sql: 1–2 dir, 3–8 q (six text columns), 9 since, 10 until,
        // 11–12 source, 13–14 category, 15 starred, 16 mutedOnly, 17 minAmt, 18–21 sort, 22 limit.
        _stmt.bindText(_argIndex, dir)
        _argIndex = 2
        _stmt.bindText(_argIndex, dir)
        _argIndex = 3
        _stmt.bindText(_argIndex, q)
        _argIndex = 4
        _stmt.bindText(_argIndex, q)
        _argIndex = 5
        _stmt.bindText(_argIndex, q)
        _argIndex = 6
        _stmt.bindText(_argIndex, q)
        _argIndex = 7
        _stmt.bindText(_argIndex, q)
        _argIndex = 8
        _stmt.bindText(_argIndex, q)
        _argIndex = 9
        _stmt.bindLong(_argIndex, since)
        _argIndex = 10
        _stmt.bindLong(_argIndex, until)
        _argIndex = 11
        // A null or empty source or category string skips its filter. Any other value needs an
        // exact, case-sensitive match, and rows whose column is NULL never pass.
        _stmt.bindText(_argIndex, source ?: "")
        _argIndex = 12
        _stmt.bindText(_argIndex, source ?: "")
        _argIndex = 13
        _stmt.bindText(_argIndex, category ?: "")
        _argIndex = 14
        _stmt.bindText(_argIndex, category ?: "")
        _argIndex = 15
        // 0 applies no filter. Any other value keeps only rows with starred = 1.
        _stmt.bindLong(_argIndex, starred.toLong())
        _argIndex = 16
        // 0 applies no filter. Any other value keeps only rows with wasSpoken = 0.
        _stmt.bindLong(_argIndex, mutedOnly.toLong())
        _argIndex = 17
        // Unlike the other filters, this one has no value that switches it off. To keep every row,
        // pass a minimum no larger than the smallest stored amount.
        _stmt.bindDouble(_argIndex, minAmt)
        _argIndex = 18
        // sort is bound once for each of the four CASE expressions, at positions 18 to 21.
        _stmt.bindLong(_argIndex, sort.toLong())
        _argIndex = 19
        _stmt.bindLong(_argIndex, sort.toLong())
        _argIndex = 20
        _stmt.bindLong(_argIndex, sort.toLong())
        _argIndex = 21
        _stmt.bindLong(_argIndex, sort.toLong())
        _argIndex = 22
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTime: Int = getColumnIndexOrThrow(_stmt, "time")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfPerson: Int = getColumnIndexOrThrow(_stmt, "person")
        val _columnIndexOfSpoken: Int = getColumnIndexOrThrow(_stmt, "spoken")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
        val _columnIndexOfPkg: Int = getColumnIndexOrThrow(_stmt, "pkg")
        val _columnIndexOfWasSpoken: Int = getColumnIndexOrThrow(_stmt, "wasSpoken")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfStarred: Int = getColumnIndexOrThrow(_stmt, "starred")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfBalance: Int = getColumnIndexOrThrow(_stmt, "balance")
        val _result: MutableList<PaymentEntity> = mutableListOf()
        // Rows are mapped exactly as in search. A change to the entity's columns has to be
        // repeated in every one of these loops.
        while (_stmt.step()) {
          val _item: PaymentEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTime: Long
          _tmpTime = _stmt.getLong(_columnIndexOfTime)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpSource: String?
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource)
          }
          val _tmpPerson: String?
          if (_stmt.isNull(_columnIndexOfPerson)) {
            _tmpPerson = null
          } else {
            _tmpPerson = _stmt.getText(_columnIndexOfPerson)
          }
          val _tmpSpoken: String
          _tmpSpoken = _stmt.getText(_columnIndexOfSpoken)
          val _tmpRawText: String
          _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          val _tmpPkg: String
          _tmpPkg = _stmt.getText(_columnIndexOfPkg)
          val _tmpWasSpoken: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfWasSpoken).toInt()
          _tmpWasSpoken = _tmp != 0
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpStarred: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfStarred).toInt()
          _tmpStarred = _tmp_1 != 0
          val _tmpCategory: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          }
          val _tmpBalance: Double?
          if (_stmt.isNull(_columnIndexOfBalance)) {
            _tmpBalance = null
          } else {
            _tmpBalance = _stmt.getDouble(_columnIndexOfBalance)
          }
          _item =
              PaymentEntity(_tmpId,_tmpTime,_tmpAmount,_tmpDirection,_tmpSource,_tmpPerson,_tmpSpoken,_tmpRawText,_tmpPkg,_tmpWasSpoken,_tmpNote,_tmpStarred,_tmpCategory,_tmpBalance)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads at most one row. If no row has this id, the method returns null rather than throwing.
   */
  public override suspend fun byId(id: Long): PaymentEntity? {
    val _sql: String = "SELECT * FROM payments WHERE id = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTime: Int = getColumnIndexOrThrow(_stmt, "time")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfPerson: Int = getColumnIndexOrThrow(_stmt, "person")
        val _columnIndexOfSpoken: Int = getColumnIndexOrThrow(_stmt, "spoken")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
        val _columnIndexOfPkg: Int = getColumnIndexOrThrow(_stmt, "pkg")
        val _columnIndexOfWasSpoken: Int = getColumnIndexOrThrow(_stmt, "wasSpoken")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfStarred: Int = getColumnIndexOrThrow(_stmt, "starred")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfBalance: Int = getColumnIndexOrThrow(_stmt, "balance")
        val _result: PaymentEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTime: Long
          _tmpTime = _stmt.getLong(_columnIndexOfTime)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpSource: String?
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource)
          }
          val _tmpPerson: String?
          if (_stmt.isNull(_columnIndexOfPerson)) {
            _tmpPerson = null
          } else {
            _tmpPerson = _stmt.getText(_columnIndexOfPerson)
          }
          val _tmpSpoken: String
          _tmpSpoken = _stmt.getText(_columnIndexOfSpoken)
          val _tmpRawText: String
          _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          val _tmpPkg: String
          _tmpPkg = _stmt.getText(_columnIndexOfPkg)
          val _tmpWasSpoken: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfWasSpoken).toInt()
          _tmpWasSpoken = _tmp != 0
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpStarred: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfStarred).toInt()
          _tmpStarred = _tmp_1 != 0
          val _tmpCategory: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          }
          val _tmpBalance: Double?
          if (_stmt.isNull(_columnIndexOfBalance)) {
            _tmpBalance = null
          } else {
            _tmpBalance = _stmt.getDouble(_columnIndexOfBalance)
          }
          _result =
              PaymentEntity(_tmpId,_tmpTime,_tmpAmount,_tmpDirection,_tmpSource,_tmpPerson,_tmpSpoken,_tmpRawText,_tmpPkg,_tmpWasSpoken,_tmpNote,_tmpStarred,_tmpCategory,_tmpBalance)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countPerson(person: String): Int {
    // COLLATE NOCASE makes the comparison ignore ASCII case, so "alice" counts rows stored as
    // "Alice". Rows whose person is NULL are never counted.
    val _sql: String = "SELECT COUNT(*) FROM payments WHERE person = ? COLLATE NOCASE"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, person)
        val _result: Int
        // COUNT(*) always yields exactly one row, so this step succeeds and the 0 fallback only
        // guards an unexpected empty result.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun sources(): List<String> {
    // Returns each non-null source once, in sorted order. Because NULLs are excluded, getText(0)
    // never meets a NULL value.
    val _sql: String = "SELECT DISTINCT source FROM payments WHERE source IS NOT NULL ORDER BY source"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Totals the rows for one direction within the half-open range from ≤ time < to. Adjacent ranges
   * that share a boundary therefore never count the same row twice.
   */
  public override suspend fun sumRange(
    dir: String,
    from: Long,
    to: Long,
  ): SumRow {
    // SUM over no rows is NULL, and COALESCE turns it into 0. An empty range therefore gives cnt 0
    // and total 0.0 instead of a NULL total that getDouble would have to handle.
    val _sql: String = "SELECT COUNT(*) AS cnt, COALESCE(SUM(amount), 0) AS total FROM payments WHERE direction = ? AND time >= ? AND time < ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, dir)
        _argIndex = 2
        _stmt.bindLong(_argIndex, from)
        _argIndex = 3
        _stmt.bindLong(_argIndex, to)
        // Aggregate columns are read by fixed index, which follows the order of cnt and total in
        // the SELECT list.
        val _columnIndexOfCnt: Int = 0
        val _columnIndexOfTotal: Int = 1
        val _result: SumRow
        if (_stmt.step()) {
          val _tmpCnt: Int
          _tmpCnt = _stmt.getLong(_columnIndexOfCnt).toInt()
          val _tmpTotal: Double
          _tmpTotal = _stmt.getDouble(_columnIndexOfTotal)
          _result = SumRow(_tmpCnt,_tmpTotal)
        } else {
          // An aggregate query without GROUP BY always returns one row, so this branch is only
          // reached if that assumption fails.
          error("The query result was empty, but expected a single row to return a NON-NULL object of type <com.caltevio.speaker.`data`.SumRow>.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts and totals rows for one direction that are still marked wasSpoken = 0, from since
   * onward, with no upper time bound.
   */
  public override suspend fun sumUnspoken(dir: String, since: Long): SumRow {
    val _sql: String = "SELECT COUNT(*) AS cnt, COALESCE(SUM(amount), 0) AS total FROM payments WHERE direction = ? AND time >= ? AND wasSpoken = 0"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, dir)
        _argIndex = 2
        _stmt.bindLong(_argIndex, since)
        val _columnIndexOfCnt: Int = 0
        val _columnIndexOfTotal: Int = 1
        val _result: SumRow
        if (_stmt.step()) {
          val _tmpCnt: Int
          _tmpCnt = _stmt.getLong(_columnIndexOfCnt).toInt()
          val _tmpTotal: Double
          _tmpTotal = _stmt.getDouble(_columnIndexOfTotal)
          _result = SumRow(_tmpCnt,_tmpTotal)
        } else {
          error("The query result was empty, but expected a single row to return a NON-NULL object of type <com.caltevio.speaker.`data`.SumRow>.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Not a suspend function. The query runs when the Flow is collected, and runs again whenever
   * Room reports a change to `payments`. Each emission is the newest three rows, newest first, or
   * fewer if the table holds fewer rows.
   */
  public override fun last3(): Flow<List<PaymentEntity>> {
    val _sql: String = "SELECT * FROM payments ORDER BY time DESC LIMIT 3"
    // The second argument is false, so each run happens outside a transaction. The table array
    // names what the Flow watches; a query that read another table would also need that table
    // listed here.
    return createFlow(db, false, arrayOf("payments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTime: Int = getColumnIndexOrThrow(_stmt, "time")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfPerson: Int = getColumnIndexOrThrow(_stmt, "person")
        val _columnIndexOfSpoken: Int = getColumnIndexOrThrow(_stmt, "spoken")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
        val _columnIndexOfPkg: Int = getColumnIndexOrThrow(_stmt, "pkg")
        val _columnIndexOfWasSpoken: Int = getColumnIndexOrThrow(_stmt, "wasSpoken")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfStarred: Int = getColumnIndexOrThrow(_stmt, "starred")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfBalance: Int = getColumnIndexOrThrow(_stmt, "balance")
        val _result: MutableList<PaymentEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PaymentEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTime: Long
          _tmpTime = _stmt.getLong(_columnIndexOfTime)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpSource: String?
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource)
          }
          val _tmpPerson: String?
          if (_stmt.isNull(_columnIndexOfPerson)) {
            _tmpPerson = null
          } else {
            _tmpPerson = _stmt.getText(_columnIndexOfPerson)
          }
          val _tmpSpoken: String
          _tmpSpoken = _stmt.getText(_columnIndexOfSpoken)
          val _tmpRawText: String
          _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          val _tmpPkg: String
          _tmpPkg = _stmt.getText(_columnIndexOfPkg)
          val _tmpWasSpoken: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfWasSpoken).toInt()
          _tmpWasSpoken = _tmp != 0
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpStarred: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfStarred).toInt()
          _tmpStarred = _tmp_1 != 0
          val _tmpCategory: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          }
          val _tmpBalance: Double?
          if (_stmt.isNull(_columnIndexOfBalance)) {
            _tmpBalance = null
          } else {
            _tmpBalance = _stmt.getDouble(_columnIndexOfBalance)
          }
          _item =
              PaymentEntity(_tmpId,_tmpTime,_tmpAmount,_tmpDirection,_tmpSource,_tmpPerson,_tmpSpoken,_tmpRawText,_tmpPkg,_tmpWasSpoken,_tmpNote,_tmpStarred,_tmpCategory,_tmpBalance)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts every row. COUNT(*) always returns a row, so the method returns 0 for an empty table.
   */
  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM payments"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads the entire table into memory, oldest first. Unlike search, it takes no limit.
   */
  public override suspend fun all(): List<PaymentEntity> {
    val _sql: String = "SELECT * FROM payments ORDER BY time ASC"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTime: Int = getColumnIndexOrThrow(_stmt, "time")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfPerson: Int = getColumnIndexOrThrow(_stmt, "person")
        val _columnIndexOfSpoken: Int = getColumnIndexOrThrow(_stmt, "spoken")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
        val _columnIndexOfPkg: Int = getColumnIndexOrThrow(_stmt, "pkg")
        val _columnIndexOfWasSpoken: Int = getColumnIndexOrThrow(_stmt, "wasSpoken")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfStarred: Int = getColumnIndexOrThrow(_stmt, "starred")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfBalance: Int = getColumnIndexOrThrow(_stmt, "balance")
        val _result: MutableList<PaymentEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PaymentEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTime: Long
          _tmpTime = _stmt.getLong(_columnIndexOfTime)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpSource: String?
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource)
          }
          val _tmpPerson: String?
          if (_stmt.isNull(_columnIndexOfPerson)) {
            _tmpPerson = null
          } else {
            _tmpPerson = _stmt.getText(_columnIndexOfPerson)
          }
          val _tmpSpoken: String
          _tmpSpoken = _stmt.getText(_columnIndexOfSpoken)
          val _tmpRawText: String
          _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          val _tmpPkg: String
          _tmpPkg = _stmt.getText(_columnIndexOfPkg)
          val _tmpWasSpoken: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfWasSpoken).toInt()
          _tmpWasSpoken = _tmp != 0
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpStarred: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfStarred).toInt()
          _tmpStarred = _tmp_1 != 0
          val _tmpCategory: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          }
          val _tmpBalance: Double?
          if (_stmt.isNull(_columnIndexOfBalance)) {
            _tmpBalance = null
          } else {
            _tmpBalance = _stmt.getDouble(_columnIndexOfBalance)
          }
          _item =
              PaymentEntity(_tmpId,_tmpTime,_tmpAmount,_tmpDirection,_tmpSource,_tmpPerson,_tmpSpoken,_tmpRawText,_tmpPkg,_tmpWasSpoken,_tmpNote,_tmpStarred,_tmpCategory,_tmpBalance)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Like sumRange but open-ended: rows for this direction from since (inclusive) onward, with the
   * same COALESCE rule that gives a 0.0 total when none match.
   */
  public override suspend fun sum(dir: String, since: Long): SumRow {
    val _sql: String = "SELECT COUNT(*) AS cnt, COALESCE(SUM(amount), 0) AS total FROM payments WHERE direction = ? AND time >= ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, dir)
        _argIndex = 2
        _stmt.bindLong(_argIndex, since)
        val _columnIndexOfCnt: Int = 0
        val _columnIndexOfTotal: Int = 1
        val _result: SumRow
        if (_stmt.step()) {
          val _tmpCnt: Int
          _tmpCnt = _stmt.getLong(_columnIndexOfCnt).toInt()
          val _tmpTotal: Double
          _tmpTotal = _stmt.getDouble(_columnIndexOfTotal)
          _result = SumRow(_tmpCnt,_tmpTotal)
        } else {
          error("The query result was empty, but expected a single row to return a NON-NULL object of type <com.caltevio.speaker.`data`.SumRow>.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A null note binds SQL NULL and clears the column. An id that matches no row updates nothing
   * and raises no error.
   */
  public override suspend fun setNote(id: Long, note: String?): Unit {
    val _sql: String = "UPDATE payments SET note = ? WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        if (note == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, note)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setStarred(id: Long, starred: Boolean): Unit {
    val _sql: String = "UPDATE payments SET starred = ? WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      // The Boolean is stored as 1/0 to match the insert adapters and the `starred = 1` filter in
      // searchPlus.
      val _tmp: Int = if (starred) 1 else 0
      try {
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A null category clears the column, so the row then fails any non-empty category filter in
   * searchPlus.
   */
  public override suspend fun setCategory(id: Long, category: String?): Unit {
    val _sql: String = "UPDATE payments SET category = ? WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        if (category == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, category)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deleting an id that does not exist changes nothing and does not throw.
   */
  public override suspend fun deleteById(id: Long): Unit {
    val _sql: String = "DELETE FROM payments WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteOlderThan(before: Long): Unit {
    // The comparison is strict: a row whose time equals `before` is kept. This matches the
    // inclusive since bound used by the queries.
    val _sql: String = "DELETE FROM payments WHERE time < ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, before)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll(): Unit {
    // Removes every row in one statement, inside the transaction that performSuspending opens for
    // writes. Any last3 collectors are then notified of the change.
    val _sql: String = "DELETE FROM payments"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list. Every field in this class is bound and read with the built-in long,
     * double and text calls, and none goes through a converter class.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
