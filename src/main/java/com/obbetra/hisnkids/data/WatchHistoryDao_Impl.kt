/*
 * Implements WatchHistoryDao on a RoomDatabase with plain SQL. insert binds an entry's eleven
 * fields into one INSERT statement through an adapter built once in init. The three reads each
 * prepare a SELECT, bind the child id or the limit, and map every row back into a
 * WatchHistoryEntry column by column. The two child-scoped reads return Flows that Room re-runs
 * whenever watch_history changes, so an insert through this class pushes fresh lists to their
 * collectors. getAllRecent is a one-shot suspend read. Every prepared statement is closed in a
 * finally block.
 */
package com.obbetra.hisnkids.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.obbetra.hisnkids.kids.model.WatchHistoryEntry
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Every insert adds a row; nothing here updates or removes history.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class WatchHistoryDao_Impl(
  __db: RoomDatabase,
) : WatchHistoryDao {
  private val __db: RoomDatabase

  /**
   * Built once and reused for every insert; the order of its bind calls must match the column list
   * in its INSERT text, parameters 1 to 11.
   */
  private val __insertAdapterOfWatchHistoryEntry: EntityInsertAdapter<WatchHistoryEntry>
  init {
    this.__db = __db
    this.__insertAdapterOfWatchHistoryEntry = object : EntityInsertAdapter<WatchHistoryEntry>() {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next row id: inserting an
      // entry with id 0 might store it as 42, and insert then returns 42. A nonzero id is stored
      // as given, and OR ABORT makes a clash with an existing key throw instead of replacing the
      // row.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `watch_history` (`id`,`childProfileId`,`videoId`,`videoTitle`,`channelName`,`channelId`,`thumbnailUrl`,`watchedDurationSeconds`,`totalDurationSeconds`,`completed`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WatchHistoryEntry) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.childProfileId)
        statement.bindText(3, entity.videoId)
        statement.bindText(4, entity.videoTitle)
        statement.bindText(5, entity.channelName)
        statement.bindText(6, entity.channelId)
        statement.bindText(7, entity.thumbnailUrl)
        statement.bindLong(8, entity.watchedDurationSeconds)
        statement.bindLong(9, entity.totalDurationSeconds)
        // The boolean is stored as an integer, 1 for true and 0 for false, to match the read side,
        // which treats any nonzero value as true.
        val _tmp: Int = if (entity.completed) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        statement.bindLong(11, entity.timestamp)
      }
    }
  }

  /**
   * Runs as a write, not read-only, inside a transaction and returns the row id of the new row.
   */
  public override suspend fun insert(entry: WatchHistoryEntry): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWatchHistoryEntry.insertAndReturnId(_connection, entry)
  }

  /**
   * Emits this child's entries newest first. Room re-queries and emits a new list each time
   * watch_history is invalidated, so any write to the table, even for another child, can cause a
   * re-emission.
   */
  public override fun getHistoryForChild(childId: Long): Flow<List<WatchHistoryEntry>> {
    val _sql: String = "SELECT * FROM watch_history WHERE childProfileId = ? ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("watch_history")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, childId)
        // Column positions are looked up by name on each run, so the mapping does not depend on
        // the table's column order; a missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChildProfileId: Int = getColumnIndexOrThrow(_stmt, "childProfileId")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfVideoTitle: Int = getColumnIndexOrThrow(_stmt, "videoTitle")
        val _columnIndexOfChannelName: Int = getColumnIndexOrThrow(_stmt, "channelName")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfThumbnailUrl: Int = getColumnIndexOrThrow(_stmt, "thumbnailUrl")
        val _columnIndexOfWatchedDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "watchedDurationSeconds")
        val _columnIndexOfTotalDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "totalDurationSeconds")
        val _columnIndexOfCompleted: Int = getColumnIndexOrThrow(_stmt, "completed")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        // A child id with no rows yields an empty list, not an error.
        val _result: MutableList<WatchHistoryEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: WatchHistoryEntry
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpChildProfileId: Long
          _tmpChildProfileId = _stmt.getLong(_columnIndexOfChildProfileId)
          val _tmpVideoId: String
          _tmpVideoId = _stmt.getText(_columnIndexOfVideoId)
          val _tmpVideoTitle: String
          _tmpVideoTitle = _stmt.getText(_columnIndexOfVideoTitle)
          val _tmpChannelName: String
          _tmpChannelName = _stmt.getText(_columnIndexOfChannelName)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpThumbnailUrl: String
          _tmpThumbnailUrl = _stmt.getText(_columnIndexOfThumbnailUrl)
          val _tmpWatchedDurationSeconds: Long
          _tmpWatchedDurationSeconds = _stmt.getLong(_columnIndexOfWatchedDurationSeconds)
          val _tmpTotalDurationSeconds: Long
          _tmpTotalDurationSeconds = _stmt.getLong(_columnIndexOfTotalDurationSeconds)
          val _tmpCompleted: Boolean
          val _tmp: Int
          // 0 reads back as false, and any other value, such as 1, reads back as true.
          _tmp = _stmt.getLong(_columnIndexOfCompleted).toInt()
          _tmpCompleted = _tmp != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          // The arguments are positional and must follow WatchHistoryEntry's constructor order:
          // id, child, video, title, channel name, channel id, thumbnail, watched, total,
          // completed, timestamp.
          _item = WatchHistoryEntry(_tmpId,_tmpChildProfileId,_tmpVideoId,_tmpVideoTitle,_tmpChannelName,_tmpChannelId,_tmpThumbnailUrl,_tmpWatchedDurationSeconds,_tmpTotalDurationSeconds,_tmpCompleted,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a getter or the constructor throws
        // partway through a row.
        _stmt.close()
      }
    }
  }

  /**
   * Each video id appears once, however often it was watched; with no ORDER BY, the list comes
   * back in whatever order SQLite returns.
   */
  public override fun getWatchedVideoIdsFlow(childId: Long): Flow<List<String>> {
    val _sql: String = "SELECT DISTINCT videoId FROM watch_history WHERE childProfileId = ?"
    return createFlow(__db, false, arrayOf("watch_history")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, childId)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Reads column 0 directly because videoId is the only selected column.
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
   * One read across all children, run read-only outside a transaction. A limit of 0 returns an
   * empty list, and SQLite treats a negative limit as no limit, so -1 returns every row.
   */
  public override suspend fun getAllRecent(limit: Int): List<WatchHistoryEntry> {
    val _sql: String = "SELECT * FROM watch_history ORDER BY timestamp DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChildProfileId: Int = getColumnIndexOrThrow(_stmt, "childProfileId")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfVideoTitle: Int = getColumnIndexOrThrow(_stmt, "videoTitle")
        val _columnIndexOfChannelName: Int = getColumnIndexOrThrow(_stmt, "channelName")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfThumbnailUrl: Int = getColumnIndexOrThrow(_stmt, "thumbnailUrl")
        val _columnIndexOfWatchedDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "watchedDurationSeconds")
        val _columnIndexOfTotalDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "totalDurationSeconds")
        val _columnIndexOfCompleted: Int = getColumnIndexOrThrow(_stmt, "completed")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<WatchHistoryEntry> = mutableListOf()
        // Uses the same row mapping as getHistoryForChild, so a change to the entry's columns must
        // be made in both loops and in the insert adapter.
        while (_stmt.step()) {
          val _item: WatchHistoryEntry
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpChildProfileId: Long
          _tmpChildProfileId = _stmt.getLong(_columnIndexOfChildProfileId)
          val _tmpVideoId: String
          _tmpVideoId = _stmt.getText(_columnIndexOfVideoId)
          val _tmpVideoTitle: String
          _tmpVideoTitle = _stmt.getText(_columnIndexOfVideoTitle)
          val _tmpChannelName: String
          _tmpChannelName = _stmt.getText(_columnIndexOfChannelName)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpThumbnailUrl: String
          _tmpThumbnailUrl = _stmt.getText(_columnIndexOfThumbnailUrl)
          val _tmpWatchedDurationSeconds: Long
          _tmpWatchedDurationSeconds = _stmt.getLong(_columnIndexOfWatchedDurationSeconds)
          val _tmpTotalDurationSeconds: Long
          _tmpTotalDurationSeconds = _stmt.getLong(_columnIndexOfTotalDurationSeconds)
          val _tmpCompleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCompleted).toInt()
          _tmpCompleted = _tmp != 0
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item = WatchHistoryEntry(_tmpId,_tmpChildProfileId,_tmpVideoId,_tmpVideoTitle,_tmpChannelName,_tmpChannelId,_tmpThumbnailUrl,_tmpWatchedDurationSeconds,_tmpTotalDurationSeconds,_tmpCompleted,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps to Long, String or Boolean without a type
     * converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
