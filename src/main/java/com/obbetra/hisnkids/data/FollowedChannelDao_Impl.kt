/*
 * Implements FollowedChannelDao with explicit SQL on followed_channels. follow goes through an
 * insert adapter built once in init, while unfollow and the three queries each prepare a
 * statement, bind by position and close it in finally. isFollowedFlow and getFollowedChannels use
 * createFlow, so their results are recomputed after writes to followed_channels. getAll reads once
 * on a read-only connection.
 */
package com.obbetra.hisnkids.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.obbetra.hisnkids.kids.model.FollowedChannel
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * One follow per child and channel (unique index); following again is ignored and returns -1.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class FollowedChannelDao_Impl(
  __db: RoomDatabase,
) : FollowedChannelDao {
  /**
   * Source of every connection used below; it is set in init.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfFollowedChannel: EntityInsertAdapter<FollowedChannel>
  init {
    this.__db = __db
    this.__insertAdapterOfFollowedChannel = object : EntityInsertAdapter<FollowedChannel>() {
      // An id of 0 becomes NULL through nullif, so SQLite assigns the key; a nonzero id such as 12
      // is stored as given.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `followed_channels` (`id`,`childProfileId`,`channelId`,`channelName`,`avatarUrl`,`followedAt`) VALUES (nullif(?, 0),?,?,?,?,?)"

      // The six binds follow the column list above in order; the three text fields are non-null
      // and are bound with bindText directly.
      protected override fun bind(statement: SQLiteStatement, entity: FollowedChannel) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.childProfileId)
        statement.bindText(3, entity.channelId)
        statement.bindText(4, entity.channelName)
        statement.bindText(5, entity.avatarUrl)
        statement.bindLong(6, entity.followedAt)
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction; the rowid comes back from
   * insertAndReturnId.
   */
  public override suspend fun follow(channel: FollowedChannel): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFollowedChannel.insertAndReturnId(_connection, channel)
  }

  /**
   * Runs in a transaction on a writable connection, so the Flows below re-run once it completes.
   */
  public override suspend fun unfollow(childId: Long, channelId: String): Unit {
    val _sql: String = "DELETE FROM followed_channels WHERE childProfileId = ? AND channelId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, childId)
        _argIndex = 2
        _stmt.bindText(_argIndex, channelId)
        // Executes the DELETE; a missing follow leaves the table unchanged.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Yields true or false for this child and channel; the query re-runs after any write to
   * followed_channels, including writes for other children.
   */
  public override fun isFollowedFlow(childId: Long, channelId: String): Flow<Boolean> {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM followed_channels WHERE childProfileId = ? AND channelId = ?)"
    return createFlow(__db, false, arrayOf("followed_channels")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, childId)
        _argIndex = 2
        _stmt.bindText(_argIndex, channelId)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          // EXISTS returns 1 or 0, so a stored follow gives 1 and true; if no row comes back, the
          // result falls back to false.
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
   * Lists the newest follows first by followedAt, and gives an empty list when the child follows
   * nothing.
   */
  public override fun getFollowedChannels(childId: Long): Flow<List<FollowedChannel>> {
    val _sql: String = "SELECT * FROM followed_channels WHERE childProfileId = ? ORDER BY followedAt DESC"
    return createFlow(__db, false, arrayOf("followed_channels")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, childId)
        // Columns are resolved by name before the loop, so the mapping does not depend on the
        // table's column order; a missing column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChildProfileId: Int = getColumnIndexOrThrow(_stmt, "childProfileId")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfChannelName: Int = getColumnIndexOrThrow(_stmt, "channelName")
        val _columnIndexOfAvatarUrl: Int = getColumnIndexOrThrow(_stmt, "avatarUrl")
        val _columnIndexOfFollowedAt: Int = getColumnIndexOrThrow(_stmt, "followedAt")
        val _result: MutableList<FollowedChannel> = mutableListOf()
        // Each step call advances one row, and the list is built fresh for each emission.
        while (_stmt.step()) {
          val _item: FollowedChannel
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpChildProfileId: Long
          _tmpChildProfileId = _stmt.getLong(_columnIndexOfChildProfileId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpChannelName: String
          _tmpChannelName = _stmt.getText(_columnIndexOfChannelName)
          val _tmpAvatarUrl: String
          _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl)
          val _tmpFollowedAt: Long
          _tmpFollowedAt = _stmt.getLong(_columnIndexOfFollowedAt)
          // Positional arguments in FollowedChannel's constructor order.
          _item = FollowedChannel(_tmpId,_tmpChildProfileId,_tmpChannelId,_tmpChannelName,_tmpAvatarUrl,_tmpFollowedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of every child's follows, with no ORDER BY.
   */
  public override suspend fun getAll(): List<FollowedChannel> {
    val _sql: String = "SELECT * FROM followed_channels"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChildProfileId: Int = getColumnIndexOrThrow(_stmt, "childProfileId")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfChannelName: Int = getColumnIndexOrThrow(_stmt, "channelName")
        val _columnIndexOfAvatarUrl: Int = getColumnIndexOrThrow(_stmt, "avatarUrl")
        val _columnIndexOfFollowedAt: Int = getColumnIndexOrThrow(_stmt, "followedAt")
        val _result: MutableList<FollowedChannel> = mutableListOf()
        while (_stmt.step()) {
          val _item: FollowedChannel
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpChildProfileId: Long
          _tmpChildProfileId = _stmt.getLong(_columnIndexOfChildProfileId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpChannelName: String
          _tmpChannelName = _stmt.getText(_columnIndexOfChannelName)
          val _tmpAvatarUrl: String
          _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl)
          val _tmpFollowedAt: Long
          _tmpFollowedAt = _stmt.getLong(_columnIndexOfFollowedAt)
          _item = FollowedChannel(_tmpId,_tmpChildProfileId,_tmpChannelId,_tmpChannelName,_tmpAvatarUrl,_tmpFollowedAt)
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
     * Empty: FollowedChannel has only Long and String columns, so no converter is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
