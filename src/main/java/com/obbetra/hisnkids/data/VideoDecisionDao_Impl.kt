/*
 * Implements VideoDecisionDao with explicit SQL on video_decisions. Two adapters are built in
 * init: an INSERT OR REPLACE adapter that converts the decision enum and binds the three nullable
 * text fields, and a DELETE adapter keyed on id. The remaining methods prepare their own
 * statements. getDecisionsByType and getDecisionsByTypeFlow share one query, and the second is
 * wrapped in createFlow so it re-runs after writes to video_decisions. Every row read follows one
 * mapping pattern: columns are resolved by name, decision is decoded by KidsConverters, and
 * nullable columns are checked with isNull.
 */
package com.obbetra.hisnkids.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.obbetra.hisnkids.kids.model.DecisionType
import com.obbetra.hisnkids.kids.model.VideoDecision
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * The decision column holds the DecisionType name, written and read through KidsConverters.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class VideoDecisionDao_Impl(
  __db: RoomDatabase,
) : VideoDecisionDao {
  /**
   * Connection source for every method; it is set in init.
   */
  private val __db: RoomDatabase

  /**
   * Instantiated here with the DAO; every bind and read of the decision column in this class goes
   * through this one instance.
   */
  private val __kidsConverters: KidsConverters = KidsConverters()

  /**
   * Insert path used by insert(); it is built once in init.
   */
  private val __insertAdapterOfVideoDecision: EntityInsertAdapter<VideoDecision>

  /**
   * Delete path used by delete(); it identifies rows by primary key only.
   */
  private val __deleteAdapterOfVideoDecision: EntityDeleteOrUpdateAdapter<VideoDecision>
  init {
    this.__db = __db
    // REPLACE: a second decision for the same video and child (unique index) replaces the first.
    this.__insertAdapterOfVideoDecision = object : EntityInsertAdapter<VideoDecision>() {
      // With nullif, an id of 0 is stored as NULL and SQLite assigns the key, so a replacing row
      // passed with id 0 gets an id chosen by SQLite rather than the displaced row's id.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `video_decisions` (`id`,`videoId`,`childProfileId`,`decision`,`channelId`,`videoTitle`,`channelTitle`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      // Positions 1 to 8 match the column list; decision is bound as the converter's string, so
      // each DecisionType constant is stored as its name.
      protected override fun bind(statement: SQLiteStatement, entity: VideoDecision) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.videoId)
        statement.bindLong(3, entity.childProfileId)
        val _tmp: String = __kidsConverters.fromDecisionType(entity.decision)
        statement.bindText(4, _tmp)
        val _tmpChannelId: String? = entity.channelId
        // When a nullable field is absent, SQL NULL is bound explicitly, so reads can tell a
        // missing value apart from text through isNull.
        if (_tmpChannelId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpChannelId)
        }
        val _tmpVideoTitle: String? = entity.videoTitle
        if (_tmpVideoTitle == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpVideoTitle)
        }
        val _tmpChannelTitle: String? = entity.channelTitle
        if (_tmpChannelTitle == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpChannelTitle)
        }
        statement.bindLong(8, entity.timestamp)
      }
    }
    this.__deleteAdapterOfVideoDecision = object : EntityDeleteOrUpdateAdapter<VideoDecision>() {
      // Only id is bound; the other fields of the passed entity play no part in which row is
      // deleted.
      protected override fun createQuery(): String = "DELETE FROM `video_decisions` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: VideoDecision) {
        statement.bindLong(1, entity.id)
      }
    }
  }

  /**
   * Returns the rowid of the inserted row; under REPLACE a conflict still inserts, so a rowid
   * comes back rather than -1.
   */
  public override suspend fun insert(decision: VideoDecision): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfVideoDecision.insertAndReturnId(_connection, decision)
  }

  /**
   * Deletes by the entity's id; an entity whose id is not stored changes nothing.
   */
  public override suspend fun delete(decision: VideoDecision): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfVideoDecision.handle(_connection, decision)
  }

  /**
   * Removes the decision for this video and child whatever its type or id; other children's
   * decisions for the same video stay.
   */
  public override suspend fun deleteByVideoAndProfile(videoId: String, childProfileId: Long): Unit {
    val _sql: String = "DELETE FROM video_decisions WHERE videoId = ? AND childProfileId = ?"
    // Uses a writable connection within a transaction, as the adapter-based insert and delete do.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, videoId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, childProfileId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * LIMIT 1 returns at most one row; the result is null when the child has no decision for this
   * video.
   */
  public override suspend fun getDecision(videoId: String, childProfileId: Long): VideoDecision? {
    val _sql: String = "SELECT * FROM video_decisions WHERE videoId = ? AND childProfileId = ? LIMIT 1"
    // Read-only connection with no transaction, as for every one-shot query here.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, videoId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, childProfileId)
        // Columns are found by name once the arguments are bound; a missing column throws before
        // any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfChildProfileId: Int = getColumnIndexOrThrow(_stmt, "childProfileId")
        val _columnIndexOfDecision: Int = getColumnIndexOrThrow(_stmt, "decision")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfVideoTitle: Int = getColumnIndexOrThrow(_stmt, "videoTitle")
        val _columnIndexOfChannelTitle: Int = getColumnIndexOrThrow(_stmt, "channelTitle")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        // Holds the single mapped row or null; only the first step is taken.
        val _result: VideoDecision?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpVideoId: String
          _tmpVideoId = _stmt.getText(_columnIndexOfVideoId)
          val _tmpChildProfileId: Long
          _tmpChildProfileId = _stmt.getLong(_columnIndexOfChildProfileId)
          val _tmpDecision: DecisionType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfDecision)
          // toDecisionType uses DecisionType.valueOf, so a stored string that names no constant
          // throws and fails the whole read.
          _tmpDecision = __kidsConverters.toDecisionType(_tmp)
          // Nullable columns are checked with isNull first and become Kotlin null; videoId and
          // decision are read without a check because the model declares them non-null.
          val _tmpChannelId: String?
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          }
          val _tmpVideoTitle: String?
          if (_stmt.isNull(_columnIndexOfVideoTitle)) {
            _tmpVideoTitle = null
          } else {
            _tmpVideoTitle = _stmt.getText(_columnIndexOfVideoTitle)
          }
          val _tmpChannelTitle: String?
          if (_stmt.isNull(_columnIndexOfChannelTitle)) {
            _tmpChannelTitle = null
          } else {
            _tmpChannelTitle = _stmt.getText(_columnIndexOfChannelTitle)
          }
          val _tmpTimestamp: Long
          // Timestamp is read as a non-null long; the ordered queries sort on this column.
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          // Positional arguments in VideoDecision's constructor order.
          _result = VideoDecision(_tmpId,_tmpVideoId,_tmpChildProfileId,_tmpDecision,_tmpChannelId,_tmpVideoTitle,_tmpChannelTitle,_tmpTimestamp)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot list of one child's decisions of the given type, newest timestamp first.
   */
  public override suspend fun getDecisionsByType(childProfileId: Long, decision: DecisionType): List<VideoDecision> {
    // ORDER BY timestamp DESC: with timestamps 300, 100 and 200, the list comes back as 300, 200,
    // 100.
    val _sql: String = "SELECT * FROM video_decisions WHERE childProfileId = ? AND decision = ? ORDER BY timestamp DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, childProfileId)
        _argIndex = 2
        // The enum argument goes through the same converter as stored rows, so the comparison is
        // string against string, such as BLOCK against "BLOCK".
        val _tmp_arg1: String = __kidsConverters.fromDecisionType(decision)
        _stmt.bindText(_argIndex, _tmp_arg1)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfChildProfileId: Int = getColumnIndexOrThrow(_stmt, "childProfileId")
        val _columnIndexOfDecision: Int = getColumnIndexOrThrow(_stmt, "decision")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfVideoTitle: Int = getColumnIndexOrThrow(_stmt, "videoTitle")
        val _columnIndexOfChannelTitle: Int = getColumnIndexOrThrow(_stmt, "channelTitle")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<VideoDecision> = mutableListOf()
        // An empty result gives an empty list.
        while (_stmt.step()) {
          val _item: VideoDecision
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpVideoId: String
          _tmpVideoId = _stmt.getText(_columnIndexOfVideoId)
          val _tmpChildProfileId: Long
          _tmpChildProfileId = _stmt.getLong(_columnIndexOfChildProfileId)
          val _tmpDecision: DecisionType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfDecision)
          // Same mapping as getDecision; an unknown decision string throws here too.
          _tmpDecision = __kidsConverters.toDecisionType(_tmp)
          val _tmpChannelId: String?
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          }
          val _tmpVideoTitle: String?
          if (_stmt.isNull(_columnIndexOfVideoTitle)) {
            _tmpVideoTitle = null
          } else {
            _tmpVideoTitle = _stmt.getText(_columnIndexOfVideoTitle)
          }
          val _tmpChannelTitle: String?
          if (_stmt.isNull(_columnIndexOfChannelTitle)) {
            _tmpChannelTitle = null
          } else {
            _tmpChannelTitle = _stmt.getText(_columnIndexOfChannelTitle)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item = VideoDecision(_tmpId,_tmpVideoId,_tmpChildProfileId,_tmpDecision,_tmpChannelId,_tmpVideoTitle,_tmpChannelTitle,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query as getDecisionsByType, but returned as a Flow: the method is not suspend, and the
   * query re-runs after any write to video_decisions, including writes for other children.
   */
  public override fun getDecisionsByTypeFlow(childProfileId: Long, decision: DecisionType): Flow<List<VideoDecision>> {
    val _sql: String = "SELECT * FROM video_decisions WHERE childProfileId = ? AND decision = ? ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("video_decisions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // childProfileId fills the first placeholder and the decision string the second.
        _stmt.bindLong(_argIndex, childProfileId)
        _argIndex = 2
        // Recomputed on each re-run from the same decision argument.
        val _tmp_arg1: String = __kidsConverters.fromDecisionType(decision)
        _stmt.bindText(_argIndex, _tmp_arg1)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfChildProfileId: Int = getColumnIndexOrThrow(_stmt, "childProfileId")
        val _columnIndexOfDecision: Int = getColumnIndexOrThrow(_stmt, "decision")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfVideoTitle: Int = getColumnIndexOrThrow(_stmt, "videoTitle")
        val _columnIndexOfChannelTitle: Int = getColumnIndexOrThrow(_stmt, "channelTitle")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<VideoDecision> = mutableListOf()
        // Rows are read one step at a time into the list before it is emitted.
        while (_stmt.step()) {
          val _item: VideoDecision
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpVideoId: String
          _tmpVideoId = _stmt.getText(_columnIndexOfVideoId)
          val _tmpChildProfileId: Long
          _tmpChildProfileId = _stmt.getLong(_columnIndexOfChildProfileId)
          val _tmpDecision: DecisionType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfDecision)
          // Decoding can throw on an unrecognised string, and the exception reaches whoever
          // collects the Flow.
          _tmpDecision = __kidsConverters.toDecisionType(_tmp)
          val _tmpChannelId: String?
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          }
          val _tmpVideoTitle: String?
          if (_stmt.isNull(_columnIndexOfVideoTitle)) {
            _tmpVideoTitle = null
          } else {
            _tmpVideoTitle = _stmt.getText(_columnIndexOfVideoTitle)
          }
          val _tmpChannelTitle: String?
          if (_stmt.isNull(_columnIndexOfChannelTitle)) {
            _tmpChannelTitle = null
          } else {
            _tmpChannelTitle = _stmt.getText(_columnIndexOfChannelTitle)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item = VideoDecision(_tmpId,_tmpVideoId,_tmpChildProfileId,_tmpDecision,_tmpChannelId,_tmpVideoTitle,_tmpChannelTitle,_tmpTimestamp)
          _result.add(_item)
        }
        // Each run builds a new list, so every emission is a separate list object.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the allowed decisions of every child, unordered; the literal 'ALLOW' is compared with
   * the stored name string directly, without the converter.
   */
  public override suspend fun getAllAllowed(): List<VideoDecision> {
    val _sql: String = "SELECT * FROM video_decisions WHERE decision = 'ALLOW'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfChildProfileId: Int = getColumnIndexOrThrow(_stmt, "childProfileId")
        val _columnIndexOfDecision: Int = getColumnIndexOrThrow(_stmt, "decision")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfVideoTitle: Int = getColumnIndexOrThrow(_stmt, "videoTitle")
        val _columnIndexOfChannelTitle: Int = getColumnIndexOrThrow(_stmt, "channelTitle")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        // Unlike the per-child queries, childProfileId is not filtered here, so entries for
        // different children can share a videoId.
        val _result: MutableList<VideoDecision> = mutableListOf()
        while (_stmt.step()) {
          val _item: VideoDecision
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpVideoId: String
          _tmpVideoId = _stmt.getText(_columnIndexOfVideoId)
          val _tmpChildProfileId: Long
          _tmpChildProfileId = _stmt.getLong(_columnIndexOfChildProfileId)
          val _tmpDecision: DecisionType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfDecision)
          // Every row here carries ALLOW, but the column is still decoded through the converter
          // like any other row.
          _tmpDecision = __kidsConverters.toDecisionType(_tmp)
          val _tmpChannelId: String?
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          }
          val _tmpVideoTitle: String?
          if (_stmt.isNull(_columnIndexOfVideoTitle)) {
            _tmpVideoTitle = null
          } else {
            _tmpVideoTitle = _stmt.getText(_columnIndexOfVideoTitle)
          }
          val _tmpChannelTitle: String?
          if (_stmt.isNull(_columnIndexOfChannelTitle)) {
            _tmpChannelTitle = null
          } else {
            _tmpChannelTitle = _stmt.getText(_columnIndexOfChannelTitle)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item = VideoDecision(_tmpId,_tmpVideoId,_tmpChildProfileId,_tmpDecision,_tmpChannelId,_tmpVideoTitle,_tmpChannelTitle,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the blocked decisions of every child, unordered; the literal 'BLOCK' is compared with
   * the stored string directly.
   */
  public override suspend fun getAllBlocked(): List<VideoDecision> {
    val _sql: String = "SELECT * FROM video_decisions WHERE decision = 'BLOCK'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfChildProfileId: Int = getColumnIndexOrThrow(_stmt, "childProfileId")
        val _columnIndexOfDecision: Int = getColumnIndexOrThrow(_stmt, "decision")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfVideoTitle: Int = getColumnIndexOrThrow(_stmt, "videoTitle")
        val _columnIndexOfChannelTitle: Int = getColumnIndexOrThrow(_stmt, "channelTitle")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        // As in getAllAllowed, the list may hold several rows for one videoId, one per child.
        val _result: MutableList<VideoDecision> = mutableListOf()
        while (_stmt.step()) {
          val _item: VideoDecision
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpVideoId: String
          _tmpVideoId = _stmt.getText(_columnIndexOfVideoId)
          val _tmpChildProfileId: Long
          _tmpChildProfileId = _stmt.getLong(_columnIndexOfChildProfileId)
          val _tmpDecision: DecisionType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfDecision)
          _tmpDecision = __kidsConverters.toDecisionType(_tmp)
          val _tmpChannelId: String?
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          }
          val _tmpVideoTitle: String?
          if (_stmt.isNull(_columnIndexOfVideoTitle)) {
            _tmpVideoTitle = null
          } else {
            _tmpVideoTitle = _stmt.getText(_columnIndexOfVideoTitle)
          }
          val _tmpChannelTitle: String?
          if (_stmt.isNull(_columnIndexOfChannelTitle)) {
            _tmpChannelTitle = null
          } else {
            _tmpChannelTitle = _stmt.getText(_columnIndexOfChannelTitle)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item = VideoDecision(_tmpId,_tmpVideoId,_tmpChildProfileId,_tmpDecision,_tmpChannelId,_tmpVideoTitle,_tmpChannelTitle,_tmpTimestamp)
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
     * Returns an empty list; the converter this class uses is the instance it creates itself in
     * __kidsConverters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
