/*
 * Implements FavoriteVideoDao with explicit SQL on the favorite_videos table of the given
 * RoomDatabase. The insert adapter is built once in init and reused by insert, while every other
 * method prepares its own statement, binds arguments by position, steps it and closes it in a
 * finally block. Writes run through performSuspending on a writable connection inside a
 * transaction, and one-shot reads run on a read-only connection. getFavoritesForChild wraps its
 * query in createFlow, so it re-runs after writes to favorite_videos. Row mapping resolves each
 * column by name once per query and builds one FavoriteVideo per row.
 */
package com.obbetra.hisnkids.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.obbetra.hisnkids.kids.model.FavoriteVideo
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * One favourite per child and video (unique index); the ignored duplicate insert returns -1.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class FavoriteVideoDao_Impl(
  __db: RoomDatabase,
) : FavoriteVideoDao {
  /**
   * Database whose connections every method borrows through performSuspending or createFlow; it is
   * assigned in init from the constructor parameter of the same name.
   */
  private val __db: RoomDatabase

  /**
   * Holds the insert SQL and how a FavoriteVideo binds to it; it is created once in init and
   * shared by every insert call.
   */
  private val __insertAdapterOfFavoriteVideo: EntityInsertAdapter<FavoriteVideo>
  init {
    this.__db = __db
    this.__insertAdapterOfFavoriteVideo = object : EntityInsertAdapter<FavoriteVideo>() {
      // nullif(?, 0) turns an id of 0 into NULL so SQLite picks a new rowid: a FavoriteVideo with
      // id 0 gets the next free key, while one with id 7 is written with id 7.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `favorite_videos` (`id`,`childProfileId`,`videoId`,`videoTitle`,`channelName`,`channelId`,`thumbnailUrl`,`durationSeconds`,`addedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      // Bind positions 1 to 9 follow the column list in createQuery one for one; changing the
      // order in one place without the other writes values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: FavoriteVideo) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.childProfileId)
        statement.bindText(3, entity.videoId)
        statement.bindText(4, entity.videoTitle)
        statement.bindText(5, entity.channelName)
        statement.bindText(6, entity.channelId)
        statement.bindText(7, entity.thumbnailUrl)
        statement.bindLong(8, entity.durationSeconds)
        statement.bindLong(9, entity.addedAt)
      }
    }
  }

  /**
   * The flags ask for a writable connection and a transaction; insertAndReturnId reports the rowid
   * of the inserted row.
   */
  public override suspend fun insert(fav: FavoriteVideo): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFavoriteVideo.insertAndReturnId(_connection, fav)
  }

  /**
   * Removes only the row for this child and video; when no such row exists, the DELETE changes
   * nothing.
   */
  public override suspend fun delete(childId: Long, videoId: String): Unit {
    val _sql: String = "DELETE FROM favorite_videos WHERE childProfileId = ? AND videoId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, childId)
        _argIndex = 2
        _stmt.bindText(_argIndex, videoId)
        // step runs the DELETE; its return value is ignored because a DELETE yields no result
        // rows.
        _stmt.step()
      } finally {
        // Closing in finally releases the statement even when a bind or step throws.
        _stmt.close()
      }
    }
  }

  /**
   * Not a suspend function: it returns a Flow whose query runs when collected and again after each
   * write to the table listed in createFlow, with the newest addedAt first.
   */
  public override fun getFavoritesForChild(childId: Long): Flow<List<FavoriteVideo>> {
    val _sql: String = "SELECT * FROM favorite_videos WHERE childProfileId = ? ORDER BY addedAt DESC"
    return createFlow(__db, false, arrayOf("favorite_videos")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, childId)
        // Column positions are looked up by name once, before the row loop; getColumnIndexOrThrow
        // throws when a column is missing from the result, so a schema mismatch fails here instead
        // of reading the wrong column.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChildProfileId: Int = getColumnIndexOrThrow(_stmt, "childProfileId")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfVideoTitle: Int = getColumnIndexOrThrow(_stmt, "videoTitle")
        val _columnIndexOfChannelName: Int = getColumnIndexOrThrow(_stmt, "channelName")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfThumbnailUrl: Int = getColumnIndexOrThrow(_stmt, "thumbnailUrl")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _result: MutableList<FavoriteVideo> = mutableListOf()
        // Each true from step is one row; a child with no favourites gets an empty list, not null.
        while (_stmt.step()) {
          val _item: FavoriteVideo
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpChildProfileId: Long
          _tmpChildProfileId = _stmt.getLong(_columnIndexOfChildProfileId)
          val _tmpVideoId: String
          // The model fields are non-null Strings, so text columns are read without an isNull
          // check.
          _tmpVideoId = _stmt.getText(_columnIndexOfVideoId)
          val _tmpVideoTitle: String
          _tmpVideoTitle = _stmt.getText(_columnIndexOfVideoTitle)
          val _tmpChannelName: String
          _tmpChannelName = _stmt.getText(_columnIndexOfChannelName)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpThumbnailUrl: String
          _tmpThumbnailUrl = _stmt.getText(_columnIndexOfThumbnailUrl)
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          // Arguments are positional and must stay in FavoriteVideo's constructor order.
          _item = FavoriteVideo(_tmpId,_tmpChildProfileId,_tmpVideoId,_tmpVideoTitle,_tmpChannelName,_tmpChannelId,_tmpThumbnailUrl,_tmpDurationSeconds,_tmpAddedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs on a read-only connection with no transaction; EXISTS yields a single row holding 1 when
   * a match exists and 0 otherwise.
   */
  public override suspend fun isFavorite(childId: Long, videoId: String): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM favorite_videos WHERE childProfileId = ? AND videoId = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, childId)
        _argIndex = 2
        _stmt.bindText(_argIndex, videoId)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          // The 0/1 flag is read as a long and turned into a Boolean, so 1 gives true; the else
          // branch returns false only if the query yields no row.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Selects just videoId, so the value sits at index 0; there is no ORDER BY, so the query does
   * not fix the list order.
   */
  public override suspend fun getFavoriteVideoIds(childId: Long): List<String> {
    val _sql: String = "SELECT videoId FROM favorite_videos WHERE childProfileId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, childId)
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
   * Returns the favourites of every child in no specified order, mapped the same way as
   * getFavoritesForChild.
   */
  public override suspend fun getAll(): List<FavoriteVideo> {
    val _sql: String = "SELECT * FROM favorite_videos"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChildProfileId: Int = getColumnIndexOrThrow(_stmt, "childProfileId")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfVideoTitle: Int = getColumnIndexOrThrow(_stmt, "videoTitle")
        val _columnIndexOfChannelName: Int = getColumnIndexOrThrow(_stmt, "channelName")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfThumbnailUrl: Int = getColumnIndexOrThrow(_stmt, "thumbnailUrl")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _result: MutableList<FavoriteVideo> = mutableListOf()
        while (_stmt.step()) {
          val _item: FavoriteVideo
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
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          _item = FavoriteVideo(_tmpId,_tmpChildProfileId,_tmpVideoId,_tmpVideoTitle,_tmpChannelName,_tmpChannelId,_tmpThumbnailUrl,_tmpDurationSeconds,_tmpAddedAt)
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
     * Returns an empty list: this DAO converts no column types, since FavoriteVideo binds only
     * Long and String values.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
