/*
 * Stores, edits and watches rows of the child_review_requests table for ChildReviewRequest objects
 * through a RoomDatabase. Writes go through two statement adapters built once in init and run
 * inside suspending transactions. Reads are exposed as Flows that re-run their query whenever that
 * table changes. The status field is written and read as text through the one shared
 * KidsConverters instance, so every query that filters on status must use that same text form.
 */
package com.obbetra.hisnkids.`data`

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.obbetra.hisnkids.kids.model.ChildReviewRequest
import com.obbetra.hisnkids.kids.model.RequestStatus

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName")
class ChildReviewRequestDao_Impl(
  __db: RoomDatabase,
) : ChildReviewRequestDao {
  private val __db: RoomDatabase

  /**
   * A single converter instance is shared by both adapters and by every query, so status text is
   * written and parsed the same way everywhere.
   */
  private val __kidsConverters: KidsConverters = KidsConverters()

  private val __insertAdapterOfChildReviewRequest: EntityInsertAdapter<ChildReviewRequest>

  private val __updateAdapterOfChildReviewRequest: EntityDeleteOrUpdateAdapter<ChildReviewRequest>

  init {
    this.__db = __db
    // nullif(?, 0) turns an id of 0 into NULL, so a request built with id 0 is inserted without an
    // explicit key, while any other id is written as given. Because of OR REPLACE, inserting id 7
    // when row 7 exists overwrites that row instead of failing.
    this.__insertAdapterOfChildReviewRequest = object : EntityInsertAdapter<ChildReviewRequest>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `child_review_requests` (`id`,`childProfileId`,`childName`,`videoId`,`videoTitle`,`channelName`,`channelId`,`thumbnailUrl`,`reasonForReview`,`status`,`requestedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ChildReviewRequest) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.childProfileId)
        statement.bindText(3, entity.childName)
        statement.bindText(4, entity.videoId)
        statement.bindText(5, entity.videoTitle)
        statement.bindText(6, entity.channelName)
        statement.bindText(7, entity.channelId)
        statement.bindText(8, entity.thumbnailUrl)
        statement.bindText(9, entity.reasonForReview)
        // The enum is stored as converter text, so reads must pass it back through
        // toRequestStatus.
        statement.bindText(10, __kidsConverters.fromRequestStatus(entity.status))
        statement.bindLong(11, entity.requestedAt)
      }
    }
    this.__updateAdapterOfChildReviewRequest = object :
        EntityDeleteOrUpdateAdapter<ChildReviewRequest>() {
      // The id is bound twice, at position 1 in SET and at position 12 in WHERE. For a request
      // with id 5 this runs SET id = 5 ... WHERE id = 5, so the key never changes, and if no row
      // has id 5 nothing is written. OR ABORT makes a constraint failure roll back this statement.
      protected override fun createQuery(): String = "UPDATE OR ABORT `child_review_requests` SET `id` = ?,`childProfileId` = ?,`childName` = ?,`videoId` = ?,`videoTitle` = ?,`channelName` = ?,`channelId` = ?,`thumbnailUrl` = ?,`reasonForReview` = ?,`status` = ?,`requestedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ChildReviewRequest) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.childProfileId)
        statement.bindText(3, entity.childName)
        statement.bindText(4, entity.videoId)
        statement.bindText(5, entity.videoTitle)
        statement.bindText(6, entity.channelName)
        statement.bindText(7, entity.channelId)
        statement.bindText(8, entity.thumbnailUrl)
        statement.bindText(9, entity.reasonForReview)
        statement.bindText(10, __kidsConverters.fromRequestStatus(entity.status))
        statement.bindLong(11, entity.requestedAt)
        statement.bindLong(12, entity.id)
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction and returns the row id of the inserted or
   * replaced row.
   */
  public override suspend fun insert(request: ChildReviewRequest): Long = performSuspending(__db,
      false, true) { _connection ->
    return@performSuspending __insertAdapterOfChildReviewRequest.insertAndReturnId(_connection,
        request)
  }

  /**
   * The count of changed rows from handle is dropped, so a missing row gives no error here.
   */
  public override suspend fun update(request: ChildReviewRequest): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfChildReviewRequest.handle(_connection, request)
  }

  public override fun getRequestsByStatus(status: RequestStatus):
      Flow<List<ChildReviewRequest>> {
    // Results are ordered by highest requestedAt first.
    val _sql: String = "SELECT * FROM child_review_requests WHERE status = ? ORDER BY requestedAt DESC"
    // The Flow watches child_review_requests and re-runs this block after each write to that
    // table, emitting a fresh list each time.
    return createFlow(__db, false, arrayOf("child_review_requests")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The argument is converted with the same converter used on insert, so it matches the
        // stored text exactly.
        _stmt.bindText(_argIndex, __kidsConverters.fromRequestStatus(status))
        // Each lookup throws if the column is absent from the result, before any rows are read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChildProfileId: Int = getColumnIndexOrThrow(_stmt, "childProfileId")
        val _columnIndexOfChildName: Int = getColumnIndexOrThrow(_stmt, "childName")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfVideoTitle: Int = getColumnIndexOrThrow(_stmt, "videoTitle")
        val _columnIndexOfChannelName: Int = getColumnIndexOrThrow(_stmt, "channelName")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfThumbnailUrl: Int = getColumnIndexOrThrow(_stmt, "thumbnailUrl")
        val _columnIndexOfReasonForReview: Int = getColumnIndexOrThrow(_stmt, "reasonForReview")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfRequestedAt: Int = getColumnIndexOrThrow(_stmt, "requestedAt")
        val _result: MutableList<ChildReviewRequest> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChildReviewRequest
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpChildProfileId: Long
          _tmpChildProfileId = _stmt.getLong(_columnIndexOfChildProfileId)
          val _tmpChildName: String
          _tmpChildName = _stmt.getText(_columnIndexOfChildName)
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
          val _tmpReasonForReview: String
          _tmpReasonForReview = _stmt.getText(_columnIndexOfReasonForReview)
          val _tmpStatus: RequestStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          // Parsing is delegated to the converter, so an unrecognised stored string fails or maps
          // however toRequestStatus decides.
          _tmpStatus = __kidsConverters.toRequestStatus(_tmp)
          val _tmpRequestedAt: Long
          _tmpRequestedAt = _stmt.getLong(_columnIndexOfRequestedAt)
          _item =
              ChildReviewRequest(_tmpId,_tmpChildProfileId,_tmpChildName,_tmpVideoId,_tmpVideoTitle,_tmpChannelName,_tmpChannelId,_tmpThumbnailUrl,_tmpReasonForReview,_tmpStatus,_tmpRequestedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even if a column lookup or conversion throws.
        _stmt.close()
      }
    }
  }

  /**
   * Same mapping as getRequestsByStatus but with no filter and no bound argument. It emits an
   * empty list when the table is empty.
   */
  public override fun getAllRequests(): Flow<List<ChildReviewRequest>> {
    val _sql: String = "SELECT * FROM child_review_requests ORDER BY requestedAt DESC"
    return createFlow(__db, false, arrayOf("child_review_requests")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChildProfileId: Int = getColumnIndexOrThrow(_stmt, "childProfileId")
        val _columnIndexOfChildName: Int = getColumnIndexOrThrow(_stmt, "childName")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "videoId")
        val _columnIndexOfVideoTitle: Int = getColumnIndexOrThrow(_stmt, "videoTitle")
        val _columnIndexOfChannelName: Int = getColumnIndexOrThrow(_stmt, "channelName")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfThumbnailUrl: Int = getColumnIndexOrThrow(_stmt, "thumbnailUrl")
        val _columnIndexOfReasonForReview: Int = getColumnIndexOrThrow(_stmt, "reasonForReview")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfRequestedAt: Int = getColumnIndexOrThrow(_stmt, "requestedAt")
        val _result: MutableList<ChildReviewRequest> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChildReviewRequest
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpChildProfileId: Long
          _tmpChildProfileId = _stmt.getLong(_columnIndexOfChildProfileId)
          val _tmpChildName: String
          _tmpChildName = _stmt.getText(_columnIndexOfChildName)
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
          val _tmpReasonForReview: String
          _tmpReasonForReview = _stmt.getText(_columnIndexOfReasonForReview)
          val _tmpStatus: RequestStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __kidsConverters.toRequestStatus(_tmp)
          val _tmpRequestedAt: Long
          _tmpRequestedAt = _stmt.getLong(_columnIndexOfRequestedAt)
          _item =
              ChildReviewRequest(_tmpId,_tmpChildProfileId,_tmpChildName,_tmpVideoId,_tmpVideoTitle,_tmpChannelName,_tmpChannelId,_tmpThumbnailUrl,_tmpReasonForReview,_tmpStatus,_tmpRequestedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getPendingCountFlow(): Flow<Int> {
    // The literal is compared to the stored text without going through the converter, so only rows
    // whose status column holds exactly PENDING are counted.
    val _sql: String = "SELECT COUNT(*) FROM child_review_requests WHERE status = 'PENDING'"
    return createFlow(__db, false, arrayOf("child_review_requests")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) yields one row even on an empty table, so this reads 0 from that row. The else
        // branch covers a missing row and also gives 0.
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

  public companion object {
    /**
     * The list is empty because KidsConverters is created directly in this class and no converter
     * has to be supplied from outside.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
