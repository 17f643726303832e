/*
 * Reads and writes channel_rules rows for the ChannelRuleDao interface through one RoomDatabase.
 * Each method prepares a SQLite statement, binds its arguments, steps through the rows and closes
 * the statement in a finally block. Rows become ChannelRule objects column by column. Status
 * passes through KidsConverters on the way in and on the way out, and a null note is kept as SQL
 * NULL. Writes run writable inside a transaction, one-shot reads run read-only, and the two Flow
 * queries run again whenever the channel_rules table changes.
 */
package com.obbetra.hisnkids.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.obbetra.hisnkids.kids.model.ChannelRule
import com.obbetra.hisnkids.kids.model.ChannelStatus
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class ChannelRuleDao_Impl(
  __db: RoomDatabase,
) : ChannelRuleDao {
  /**
   * Database every method runs against; it is assigned once in init from the constructor argument
   * of the same name.
   */
  private val __db: RoomDatabase

  /**
   * Turns ChannelStatus into the text held in the status column and back again. The binder and
   * every reader share this one instance, so stored values only read back correctly while
   * fromChannelStatus and toChannelStatus stay inverses of each other.
   */
  private val __kidsConverters: KidsConverters = KidsConverters()

  /**
   * Built once in init and reused by insertOrUpdate for every write.
   */
  private val __insertAdapterOfChannelRule: EntityInsertAdapter<ChannelRule>
  init {
    this.__db = __db
    this.__insertAdapterOfChannelRule = object : EntityInsertAdapter<ChannelRule>() {
      // With INSERT OR REPLACE, a row that clashes with an existing row on a unique constraint
      // deletes the old row and writes the new one, instead of raising an error.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `channel_rules` (`channelId`,`channelName`,`thumbnailUrl`,`status`,`note`,`updatedAt`) VALUES (?,?,?,?,?,?)"

      // Placeholder numbers 1 to 6 follow the column order in createQuery. Reordering one side
      // without the other writes values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: ChannelRule) {
        statement.bindText(1, entity.channelId)
        statement.bindText(2, entity.channelName)
        statement.bindText(3, entity.thumbnailUrl)
        val _tmp: String = __kidsConverters.fromChannelStatus(entity.status)
        statement.bindText(4, _tmp)
        val _tmpNote: String? = entity.note
        // note is the only nullable field here, so it alone needs an explicit NULL bind; the other
        // text fields are bound as given.
        if (_tmpNote == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpNote)
        }
        // updatedAt is stored as a 64-bit integer and read back with getLong.
        statement.bindLong(6, entity.updatedAt)
      }
    }
  }

  /**
   * Runs writable and inside a transaction. The returned Long is the rowid that insertAndReturnId
   * reports for the written row.
   */
  public override suspend fun insertOrUpdate(rule: ChannelRule): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfChannelRule.insertAndReturnId(_connection, rule)
    _result
  }

  /**
   * Runs read-only outside a transaction. Returns null when no row matches. If more than one row
   * matched, only the first stepped row is read.
   */
  public override suspend fun getRuleForChannel(channelId: String): ChannelRule? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM channel_rules WHERE channelId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, channelId)
      // Columns are looked up by name after the query is prepared. A missing column throws here
      // rather than leaving a rule half filled.
      val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
      val _columnIndexOfChannelName: Int = getColumnIndexOrThrow(_stmt, "channelName")
      val _columnIndexOfThumbnailUrl: Int = getColumnIndexOrThrow(_stmt, "thumbnailUrl")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _result: ChannelRule?
      if (_stmt.step()) {
        val _tmpChannelId: String
        _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
        val _tmpChannelName: String
        _tmpChannelName = _stmt.getText(_columnIndexOfChannelName)
        val _tmpThumbnailUrl: String
        _tmpThumbnailUrl = _stmt.getText(_columnIndexOfThumbnailUrl)
        val _tmpStatus: ChannelStatus
        val _tmp: String
        _tmp = _stmt.getText(_columnIndexOfStatus)
        _tmpStatus = __kidsConverters.toChannelStatus(_tmp)
        val _tmpNote: String?
        if (_stmt.isNull(_columnIndexOfNote)) {
          _tmpNote = null
        } else {
          _tmpNote = _stmt.getText(_columnIndexOfNote)
        }
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        _result = ChannelRule(_tmpChannelId, _tmpChannelName, _tmpThumbnailUrl, _tmpStatus, _tmpNote, _tmpUpdatedAt)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * The SQL and the status argument are captured once. createFlow watches channel_rules and reruns
   * the block after each change to that table, emitting a fresh list ordered by channelName every
   * time.
   */
  public override fun getRulesByStatus(status: ChannelStatus): Flow<List<ChannelRule>> {
    val _sql: String = "SELECT * FROM channel_rules WHERE status = ? ORDER BY channelName ASC"
    return createFlow(__db, false, arrayOf("channel_rules")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Status is bound in its converted text form, so it compares against the same string the
        // insert binder writes for that status.
        val _tmp: String = __kidsConverters.fromChannelStatus(status)
        _stmt.bindText(_argIndex, _tmp)
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfChannelName: Int = getColumnIndexOrThrow(_stmt, "channelName")
        val _columnIndexOfThumbnailUrl: Int = getColumnIndexOrThrow(_stmt, "thumbnailUrl")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ChannelRule> = mutableListOf()
        // Loops until step() reports no more rows. An empty table or a status with no rules yields
        // an empty list, not null.
        while (_stmt.step()) {
          val _item: ChannelRule
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpChannelName: String
          _tmpChannelName = _stmt.getText(_columnIndexOfChannelName)
          val _tmpThumbnailUrl: String
          _tmpThumbnailUrl = _stmt.getText(_columnIndexOfThumbnailUrl)
          val _tmpStatus: ChannelStatus
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __kidsConverters.toChannelStatus(_tmp_1)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = ChannelRule(_tmpChannelId, _tmpChannelName, _tmpThumbnailUrl, _tmpStatus, _tmpNote,
              _tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same row mapping as getRulesByStatus but with no filter. Every change to
   * channel_rules emits the whole table again, sorted by channelName.
   */
  public override fun getAllRules(): Flow<List<ChannelRule>> {
    val _sql: String = "SELECT * FROM channel_rules ORDER BY channelName ASC"
    return createFlow(__db, false, arrayOf("channel_rules")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfChannelName: Int = getColumnIndexOrThrow(_stmt, "channelName")
        val _columnIndexOfThumbnailUrl: Int = getColumnIndexOrThrow(_stmt, "thumbnailUrl")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ChannelRule> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChannelRule
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpChannelName: String
          _tmpChannelName = _stmt.getText(_columnIndexOfChannelName)
          val _tmpThumbnailUrl: String
          _tmpThumbnailUrl = _stmt.getText(_columnIndexOfThumbnailUrl)
          val _tmpStatus: ChannelStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __kidsConverters.toChannelStatus(_tmp)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = ChannelRule(_tmpChannelId, _tmpChannelName, _tmpThumbnailUrl, _tmpStatus, _tmpNote,
              _tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a one-shot, read-only snapshot of the same rows getAllRules streams, for callers that
   * need the list once rather than updates.
   */
  public override suspend fun getAllList(): List<ChannelRule> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM channel_rules ORDER BY channelName ASC"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
      val _columnIndexOfChannelName: Int = getColumnIndexOrThrow(_stmt, "channelName")
      val _columnIndexOfThumbnailUrl: Int = getColumnIndexOrThrow(_stmt, "thumbnailUrl")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _result: MutableList<ChannelRule> = mutableListOf()
      while (_stmt.step()) {
        val _item: ChannelRule
        val _tmpChannelId: String
        _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
        val _tmpChannelName: String
        _tmpChannelName = _stmt.getText(_columnIndexOfChannelName)
        val _tmpThumbnailUrl: String
        _tmpThumbnailUrl = _stmt.getText(_columnIndexOfThumbnailUrl)
        val _tmpStatus: ChannelStatus
        val _tmp: String
        _tmp = _stmt.getText(_columnIndexOfStatus)
        _tmpStatus = __kidsConverters.toChannelStatus(_tmp)
        val _tmpNote: String?
        if (_stmt.isNull(_columnIndexOfNote)) {
          _tmpNote = null
        } else {
          _tmpNote = _stmt.getText(_columnIndexOfNote)
        }
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        _item = ChannelRule(_tmpChannelId, _tmpChannelName, _tmpThumbnailUrl, _tmpStatus, _tmpNote,
            _tmpUpdatedAt)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Runs writable inside a transaction. A channelId with no stored row deletes nothing and raises
   * no error.
   */
  public override suspend fun deleteRule(channelId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM channel_rules WHERE channelId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, channelId)
      // A single step() executes the DELETE; there are no result rows to read.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Returns an empty list: the only converter this class uses is the KidsConverters instance it
     * builds itself.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
