/*
 * Implements OfflineVideoDao with explicit SQL on offline_videos. insert goes through an INSERT OR
 * REPLACE adapter created in init, while the other methods prepare, bind, step and close their own
 * statements. getAllFlow and getTotalSizeFlow are built with createFlow and re-run after writes to
 * offline_videos. getById, isDownloaded and deleteById run once per call. After a replacing
 * insert, both Flows re-run and see only the new row for that videoId.
 */
package com.obbetra.hisnkids.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.obbetra.hisnkids.kids.model.OfflineVideo
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Keyed on videoId alone: a downloaded video is one row shared by every profile.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class OfflineVideoDao_Impl(
  __db: RoomDatabase,
) : OfflineVideoDao {
  /**
   * Connection source for every method; it is set in init.
   */
  private val __db: RoomDatabase

  /**
   * Built once; each insert call reuses its SQL and binding.
   */
  private val __insertAdapterOfOfflineVideo: EntityInsertAdapter<OfflineVideo>
  init {
    this.__db = __db
    this.__insertAdapterOfOfflineVideo = object : EntityInsertAdapter<OfflineVideo>() {
      // There is no nullif here: videoId is bound as given. REPLACE deletes any row that conflicts
      // with it before inserting, so every column, downloadedAt included, takes the new values.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `offline_videos` (`videoId`,`title`,`channelName`,`channelId`,`thumbnailUrl`,`durationSeconds`,`localFilePath`,`fileSizeBytes`,`downloadedAt`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Nine binds in column-list order; all fields are non-null, so there is no bindNull branch.
      protected override fun bind(statement: SQLiteStatement, entity: OfflineVideo) {
        statement.bindText(1, entity.videoId)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.channelName)
        statement.bindText(4, entity.channelId)
        statement.bindText(5, entity.thumbnailUrl)
        statement.bindLong(6, entity.durationSeconds)
        statement.bindText(7, entity.localFilePath)
        statement.bindLong(8, entity.fileSizeBytes)
        statement.bindLong(9, entity.downloadedAt)
      }
    }
  }

  /**
   * Uses insert rather than insertAndReturnId, since the DAO method returns Unit; it runs in a
   * transaction on a writable connection.
   */
  public override suspend fun insert(video: OfflineVideo): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfOfflineVideo.insert(_connection, video)
  }

  /**
   * Lists every download with the most recent downloadedAt first, recomputed whenever
   * offline_videos changes.
   */
  public override fun getAllFlow(): Flow<List<OfflineVideo>> {
    val _sql: String = "SELECT * FROM offline_videos ORDER BY downloadedAt DESC"
    return createFlow(__db, false, arrayOf("offline_videos")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name once per query run; getColumnIndexOrThrow throws if a
        // column is absent.
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfChannelName: Int = getColumnIndexOrThrow(_stmt, "channelName")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfThumbnailUrl: Int = getColumnIndexOrThrow(_stmt, "thumbnailUrl")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfLocalFilePath: Int = getColumnIndexOrThrow(_stmt, "localFilePath")
        val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "fileSizeBytes")
        val _columnIndexOfDownloadedAt: Int = getColumnIndexOrThrow(_stmt, "downloadedAt")
        val _result: MutableList<OfflineVideo> = mutableListOf()
        // An empty table yields an empty list.
        while (_stmt.step()) {
          val _item: OfflineVideo
          val _tmpVideoId: String
          _tmpVideoId = _stmt.getText(_columnIndexOfVideoId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpChannelName: String
          _tmpChannelName = _stmt.getText(_columnIndexOfChannelName)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpThumbnailUrl: String
          _tmpThumbnailUrl = _stmt.getText(_columnIndexOfThumbnailUrl)
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpLocalFilePath: String
          _tmpLocalFilePath = _stmt.getText(_columnIndexOfLocalFilePath)
          val _tmpFileSizeBytes: Long
          _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes)
          val _tmpDownloadedAt: Long
          _tmpDownloadedAt = _stmt.getLong(_columnIndexOfDownloadedAt)
          // Arguments follow OfflineVideo's constructor order positionally.
          _item = OfflineVideo(_tmpVideoId,_tmpTitle,_tmpChannelName,_tmpChannelId,_tmpThumbnailUrl,_tmpDurationSeconds,_tmpLocalFilePath,_tmpFileSizeBytes,_tmpDownloadedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs on a read-only connection and returns the matching row or null; since videoId is the key,
   * there is at most one.
   */
  public override suspend fun getById(videoId: String): OfflineVideo? {
    val _sql: String = "SELECT * FROM offline_videos WHERE videoId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, videoId)
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfChannelName: Int = getColumnIndexOrThrow(_stmt, "channelName")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfThumbnailUrl: Int = getColumnIndexOrThrow(_stmt, "thumbnailUrl")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfLocalFilePath: Int = getColumnIndexOrThrow(_stmt, "localFilePath")
        val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "fileSizeBytes")
        val _columnIndexOfDownloadedAt: Int = getColumnIndexOrThrow(_stmt, "downloadedAt")
        // Set once: the mapped row when step finds one, otherwise null.
        val _result: OfflineVideo?
        if (_stmt.step()) {
          val _tmpVideoId: String
          _tmpVideoId = _stmt.getText(_columnIndexOfVideoId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpChannelName: String
          _tmpChannelName = _stmt.getText(_columnIndexOfChannelName)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpThumbnailUrl: String
          _tmpThumbnailUrl = _stmt.getText(_columnIndexOfThumbnailUrl)
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpLocalFilePath: String
          _tmpLocalFilePath = _stmt.getText(_columnIndexOfLocalFilePath)
          val _tmpFileSizeBytes: Long
          _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes)
          val _tmpDownloadedAt: Long
          _tmpDownloadedAt = _stmt.getLong(_columnIndexOfDownloadedAt)
          _result = OfflineVideo(_tmpVideoId,_tmpTitle,_tmpChannelName,_tmpChannelId,_tmpThumbnailUrl,_tmpDurationSeconds,_tmpLocalFilePath,_tmpFileSizeBytes,_tmpDownloadedAt)
        } else {
          // No row exists for this videoId, so the caller receives null.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * EXISTS produces one row, 1 when the video is stored and 0 otherwise, which maps to true or
   * false.
   */
  public override suspend fun isDownloaded(videoId: String): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM offline_videos WHERE videoId = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, videoId)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          // getLong then toInt reads the 0/1 flag; any nonzero value counts as true.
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
   * Removes the row for this video id for every profile at once; a missing id deletes nothing.
   */
  public override suspend fun deleteById(videoId: String): Unit {
    val _sql: String = "DELETE FROM offline_videos WHERE videoId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, videoId)
        // step executes the statement; there are no rows to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Recomputed after each write to offline_videos: rows of 1000 and 2500 bytes give 3500, and
   * deleting the first gives 2500.
   */
  public override fun getTotalSizeFlow(): Flow<Long?> {
    val _sql: String = "SELECT SUM(fileSizeBytes) FROM offline_videos"
    return createFlow(__db, false, arrayOf("offline_videos")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long?
        if (_stmt.step()) {
          // isNull is checked before getLong, so an empty table's NULL sum reaches callers as null
          // rather than being read as a long.
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getLong(0)
          }
        } else {
          // An aggregate without GROUP BY returns one row, so this branch is reached only if step
          // finds none.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty: every column is Long or String, so this DAO needs no type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
