/*
 * Stores and loads ChildProfile records in the child_profiles table through Room, converting every
 * entity field to a bound statement parameter on write and back from a named result column on
 * read. Enum fields and string lists pass through one shared KidsConverters instance, which turns
 * them into text going in and parses that text coming out, so both directions must stay in step.
 * Writes run in a read-write transaction via performSuspending. One-shot reads run read-only
 * outside a transaction. getAllFlow wraps the same row mapping in a Room flow that re-runs
 * whenever child_profiles changes.
 */
package com.obbetra.hisnkids.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.obbetra.hisnkids.kids.model.AgeGroup
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.kids.model.SearchMode
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Silences compiler warnings about unchecked casts, underscore-prefixed local names and redundant
 * type projections across the whole class.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class ChildProfileDao_Impl(
  __db: RoomDatabase,
) : ChildProfileDao {
  /**
   * Database handle that every query and write passes to performSuspending or createFlow; it is
   * assigned once in init and never replaced.
   */
  private val __db: RoomDatabase

  /**
   * Single converter instance shared by the three adapters and all four row readers. Text written
   * by a fromX call is later parsed by the matching toX call, so changing one side without the
   * other leaves existing rows unreadable. The empty list from getRequiredConverters depends on
   * this instance being built here.
   */
  private val __kidsConverters: KidsConverters = KidsConverters()

  /**
   * Builds and binds the INSERT OR REPLACE statement; insert uses it to obtain the new row id.
   */
  private val __insertAdapterOfChildProfile: EntityInsertAdapter<ChildProfile>

  /**
   * Deletes one row matched by the entity's id alone; delete drives it.
   */
  private val __deleteAdapterOfChildProfile: EntityDeleteOrUpdateAdapter<ChildProfile>

  /**
   * Rewrites every column of the row whose id equals the entity's id; update drives it.
   */
  private val __updateAdapterOfChildProfile: EntityDeleteOrUpdateAdapter<ChildProfile>
  /**
   * Kotlin runs property initializers and init blocks in declaration order, so __kidsConverters
   * already exists when these adapters are built. The adapters only call it later, inside bind.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfChildProfile = object : EntityInsertAdapter<ChildProfile>() {
      // OR REPLACE makes a conflicting row be removed and replaced rather than failing the insert.
      // nullif(?, 0) turns a bound id of 0 into NULL. With an INTEGER PRIMARY KEY id, SQLite then
      // assigns a fresh rowid. Example: a profile with id 0 gets the next free id, while a profile
      // with id 3 overwrites row 3 with all its other columns.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `child_profiles` (`id`,`name`,`avatar`,`birthYear`,`birthMonth`,`birthDay`,`ageGroup`,`interests`,`allowedChannels`,`blockedChannels`,`allowedVideos`,`blockedVideos`,`blockedKeywords`,`maximumVideoDurationMinutes`,`dailyWatchLimitMinutes`,`searchEnabled`,`searchMode`,`allowShorts`,`allowLive`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter positions 1 to 21 must follow the column list in createQuery exactly. Swapping
      // two binds of the same type, such as two string lists, would silently store data in the
      // wrong column.
      protected override fun bind(statement: SQLiteStatement, entity: ChildProfile) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.avatar)
        // The three birth fields and the two minute limits are Ints and are widened to Long
        // because the statement binds integers only as Long.
        statement.bindLong(4, entity.birthYear.toLong())
        statement.bindLong(5, entity.birthMonth.toLong())
        statement.bindLong(6, entity.birthDay.toLong())
        // The enum is stored as the text fromAgeGroup produces. Readers rebuild it with
        // toAgeGroup, so that converter must accept every string this one emits.
        val _tmp: String = __kidsConverters.fromAgeGroup(entity.ageGroup)
        statement.bindText(7, _tmp)
        // Each of the six List<String> fields is flattened to one text column by fromStringList
        // and restored by toStringList when read.
        val _tmp_1: String = __kidsConverters.fromStringList(entity.interests)
        statement.bindText(8, _tmp_1)
        val _tmp_2: String = __kidsConverters.fromStringList(entity.allowedChannels)
        statement.bindText(9, _tmp_2)
        val _tmp_3: String = __kidsConverters.fromStringList(entity.blockedChannels)
        statement.bindText(10, _tmp_3)
        val _tmp_4: String = __kidsConverters.fromStringList(entity.allowedVideos)
        statement.bindText(11, _tmp_4)
        val _tmp_5: String = __kidsConverters.fromStringList(entity.blockedVideos)
        statement.bindText(12, _tmp_5)
        val _tmp_6: String = __kidsConverters.fromStringList(entity.blockedKeywords)
        statement.bindText(13, _tmp_6)
        statement.bindLong(14, entity.maximumVideoDurationMinutes.toLong())
        statement.bindLong(15, entity.dailyWatchLimitMinutes.toLong())
        // Booleans are stored as integers, true as 1 and false as 0. Readers treat any non-zero
        // value as true.
        val _tmp_7: Int = if (entity.searchEnabled) 1 else 0
        statement.bindLong(16, _tmp_7.toLong())
        // searchMode is stored as converter text, the same way as ageGroup.
        val _tmp_8: String = __kidsConverters.fromSearchMode(entity.searchMode)
        statement.bindText(17, _tmp_8)
        val _tmp_9: Int = if (entity.allowShorts) 1 else 0
        statement.bindLong(18, _tmp_9.toLong())
        val _tmp_10: Int = if (entity.allowLive) 1 else 0
        statement.bindLong(19, _tmp_10.toLong())
        // Both timestamps are written exactly as the caller set them. Nothing here stamps the
        // current time, so the caller must refresh updatedAt before calling update.
        statement.bindLong(20, entity.createdAt)
        statement.bindLong(21, entity.updatedAt)
      }
    }
    // Only the id takes part. Every other field of the passed profile is ignored, and an id with
    // no matching row deletes nothing.
    this.__deleteAdapterOfChildProfile = object : EntityDeleteOrUpdateAdapter<ChildProfile>() {
      protected override fun createQuery(): String =
          "DELETE FROM `child_profiles` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ChildProfile) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfChildProfile = object : EntityDeleteOrUpdateAdapter<ChildProfile>() {
      // OR ABORT makes a constraint violation stop this statement with an error instead of
      // replacing or ignoring the row. The SET list also assigns id, but it assigns the same value
      // the WHERE clause matches, so the key never moves.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `child_profiles` SET `id` = ?,`name` = ?,`avatar` = ?,`birthYear` = ?,`birthMonth` = ?,`birthDay` = ?,`ageGroup` = ?,`interests` = ?,`allowedChannels` = ?,`blockedChannels` = ?,`allowedVideos` = ?,`blockedVideos` = ?,`blockedKeywords` = ?,`maximumVideoDurationMinutes` = ?,`dailyWatchLimitMinutes` = ?,`searchEnabled` = ?,`searchMode` = ?,`allowShorts` = ?,`allowLive` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?"

      // Positions 1 to 21 repeat the insert binding order. Position 22 is the id in the WHERE
      // clause, so the SET list and the filter have to be kept aligned when columns change.
      protected override fun bind(statement: SQLiteStatement, entity: ChildProfile) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.avatar)
        statement.bindLong(4, entity.birthYear.toLong())
        statement.bindLong(5, entity.birthMonth.toLong())
        statement.bindLong(6, entity.birthDay.toLong())
        val _tmp: String = __kidsConverters.fromAgeGroup(entity.ageGroup)
        statement.bindText(7, _tmp)
        val _tmp_1: String = __kidsConverters.fromStringList(entity.interests)
        statement.bindText(8, _tmp_1)
        val _tmp_2: String = __kidsConverters.fromStringList(entity.allowedChannels)
        statement.bindText(9, _tmp_2)
        val _tmp_3: String = __kidsConverters.fromStringList(entity.blockedChannels)
        statement.bindText(10, _tmp_3)
        val _tmp_4: String = __kidsConverters.fromStringList(entity.allowedVideos)
        statement.bindText(11, _tmp_4)
        val _tmp_5: String = __kidsConverters.fromStringList(entity.blockedVideos)
        statement.bindText(12, _tmp_5)
        val _tmp_6: String = __kidsConverters.fromStringList(entity.blockedKeywords)
        statement.bindText(13, _tmp_6)
        statement.bindLong(14, entity.maximumVideoDurationMinutes.toLong())
        statement.bindLong(15, entity.dailyWatchLimitMinutes.toLong())
        val _tmp_7: Int = if (entity.searchEnabled) 1 else 0
        statement.bindLong(16, _tmp_7.toLong())
        val _tmp_8: String = __kidsConverters.fromSearchMode(entity.searchMode)
        statement.bindText(17, _tmp_8)
        val _tmp_9: Int = if (entity.allowShorts) 1 else 0
        statement.bindLong(18, _tmp_9.toLong())
        val _tmp_10: Int = if (entity.allowLive) 1 else 0
        statement.bindLong(19, _tmp_10.toLong())
        statement.bindLong(20, entity.createdAt)
        statement.bindLong(21, entity.updatedAt)
        // Binds the row selector. Example: a profile with id 7 sets id = 7 and matches WHERE id =
        // 7. If no row 7 exists, nothing is updated and no error is raised.
        statement.bindLong(22, entity.id)
      }
    }
  }

  /**
   * performSuspending(__db, false, true) runs a writable transaction on a connection Room
   * supplies. The returned Long is the rowid of the inserted row. For an id of 0 it is the newly
   * assigned id, which callers need to refer to the profile afterwards.
   */
  public override suspend fun insert(profile: ChildProfile): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfChildProfile.insertAndReturnId(_connection, profile)
    _result
  }

  /**
   * Runs the delete adapter in a writable transaction. The affected-row count that handle produces
   * is dropped, so a caller cannot tell whether any row was removed.
   */
  public override suspend fun delete(profile: ChildProfile): Unit = performSuspending(__db, false,
      true) { _connection ->
    __deleteAdapterOfChildProfile.handle(_connection, profile)
  }

  /**
   * Runs the UPDATE in a writable transaction. A profile whose id is absent leaves the table
   * unchanged, and no error or count reports this to the caller.
   */
  public override suspend fun update(profile: ChildProfile): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfChildProfile.handle(_connection, profile)
  }

  /**
   * Returns a cold flow that runs the query on collection. It re-runs and emits a fresh full list
   * each time Room records a change to child_profiles. Rows come in ascending id order, and an
   * empty table emits an empty list rather than nothing.
   */
  public override fun getAllFlow(): Flow<List<ChildProfile>> {
    val _sql: String = "SELECT * FROM child_profiles ORDER BY id ASC"
    // The table-name array tells Room which invalidations re-trigger the query. A table this query
    // reads but that is left out of the array would never cause a new emission. The false argument
    // keeps each run outside a transaction.
    return createFlow(__db, false, arrayOf("child_profiles")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once per run, before any row is read, so SELECT *
        // column order does not matter. A renamed or missing column throws here instead of mapping
        // the wrong data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfBirthYear: Int = getColumnIndexOrThrow(_stmt, "birthYear")
        val _columnIndexOfBirthMonth: Int = getColumnIndexOrThrow(_stmt, "birthMonth")
        val _columnIndexOfBirthDay: Int = getColumnIndexOrThrow(_stmt, "birthDay")
        val _columnIndexOfAgeGroup: Int = getColumnIndexOrThrow(_stmt, "ageGroup")
        val _columnIndexOfInterests: Int = getColumnIndexOrThrow(_stmt, "interests")
        val _columnIndexOfAllowedChannels: Int = getColumnIndexOrThrow(_stmt, "allowedChannels")
        val _columnIndexOfBlockedChannels: Int = getColumnIndexOrThrow(_stmt, "blockedChannels")
        val _columnIndexOfAllowedVideos: Int = getColumnIndexOrThrow(_stmt, "allowedVideos")
        val _columnIndexOfBlockedVideos: Int = getColumnIndexOrThrow(_stmt, "blockedVideos")
        val _columnIndexOfBlockedKeywords: Int = getColumnIndexOrThrow(_stmt, "blockedKeywords")
        val _columnIndexOfMaximumVideoDurationMinutes: Int =
            getColumnIndexOrThrow(_stmt, "maximumVideoDurationMinutes")
        val _columnIndexOfDailyWatchLimitMinutes: Int =
            getColumnIndexOrThrow(_stmt, "dailyWatchLimitMinutes")
        val _columnIndexOfSearchEnabled: Int = getColumnIndexOrThrow(_stmt, "searchEnabled")
        val _columnIndexOfSearchMode: Int = getColumnIndexOrThrow(_stmt, "searchMode")
        val _columnIndexOfAllowShorts: Int = getColumnIndexOrThrow(_stmt, "allowShorts")
        val _columnIndexOfAllowLive: Int = getColumnIndexOrThrow(_stmt, "allowLive")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ChildProfile> = mutableListOf()
        // step advances to the next row and returns false after the last one. Each row becomes one
        // ChildProfile appended in query order.
        while (_stmt.step()) {
          val _item: ChildProfile
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAvatar: String
          _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          val _tmpBirthYear: Int
          // Integers come back as Long and are narrowed with toInt, which keeps only the low 32
          // bits. The narrowing is lossless only while stored values stay within the Int range the
          // write side came from.
          _tmpBirthYear = _stmt.getLong(_columnIndexOfBirthYear).toInt()
          val _tmpBirthMonth: Int
          _tmpBirthMonth = _stmt.getLong(_columnIndexOfBirthMonth).toInt()
          val _tmpBirthDay: Int
          _tmpBirthDay = _stmt.getLong(_columnIndexOfBirthDay).toInt()
          val _tmpAgeGroup: AgeGroup
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfAgeGroup)
          _tmpAgeGroup = __kidsConverters.toAgeGroup(_tmp)
          val _tmpInterests: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfInterests)
          _tmpInterests = __kidsConverters.toStringList(_tmp_1)
          val _tmpAllowedChannels: List<String>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfAllowedChannels)
          _tmpAllowedChannels = __kidsConverters.toStringList(_tmp_2)
          val _tmpBlockedChannels: List<String>
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfBlockedChannels)
          _tmpBlockedChannels = __kidsConverters.toStringList(_tmp_3)
          val _tmpAllowedVideos: List<String>
          val _tmp_4: String
          _tmp_4 = _stmt.getText(_columnIndexOfAllowedVideos)
          _tmpAllowedVideos = __kidsConverters.toStringList(_tmp_4)
          val _tmpBlockedVideos: List<String>
          val _tmp_5: String
          _tmp_5 = _stmt.getText(_columnIndexOfBlockedVideos)
          _tmpBlockedVideos = __kidsConverters.toStringList(_tmp_5)
          val _tmpBlockedKeywords: List<String>
          val _tmp_6: String
          _tmp_6 = _stmt.getText(_columnIndexOfBlockedKeywords)
          _tmpBlockedKeywords = __kidsConverters.toStringList(_tmp_6)
          val _tmpMaximumVideoDurationMinutes: Int
          _tmpMaximumVideoDurationMinutes =
              _stmt.getLong(_columnIndexOfMaximumVideoDurationMinutes).toInt()
          val _tmpDailyWatchLimitMinutes: Int
          _tmpDailyWatchLimitMinutes = _stmt.getLong(_columnIndexOfDailyWatchLimitMinutes).toInt()
          val _tmpSearchEnabled: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfSearchEnabled).toInt()
          // Any non-zero stored value counts as true, so a stray 2 reads as true, and 0 is the
          // only false.
          _tmpSearchEnabled = _tmp_7 != 0
          val _tmpSearchMode: SearchMode
          val _tmp_8: String
          _tmp_8 = _stmt.getText(_columnIndexOfSearchMode)
          _tmpSearchMode = __kidsConverters.toSearchMode(_tmp_8)
          val _tmpAllowShorts: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfAllowShorts).toInt()
          _tmpAllowShorts = _tmp_9 != 0
          val _tmpAllowLive: Boolean
          val _tmp_10: Int
          _tmp_10 = _stmt.getLong(_columnIndexOfAllowLive).toInt()
          _tmpAllowLive = _tmp_10 != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // The constructor call is positional, so the argument order must match ChildProfile's
          // parameter order. Two adjacent fields of the same type, such as allowedVideos and
          // blockedVideos, would swap without a compile error.
          _item =
              ChildProfile(_tmpId,_tmpName,_tmpAvatar,_tmpBirthYear,_tmpBirthMonth,_tmpBirthDay,_tmpAgeGroup,_tmpInterests,_tmpAllowedChannels,_tmpBlockedChannels,_tmpAllowedVideos,_tmpBlockedVideos,_tmpBlockedKeywords,_tmpMaximumVideoDurationMinutes,_tmpDailyWatchLimitMinutes,_tmpSearchEnabled,_tmpSearchMode,_tmpAllowShorts,_tmpAllowLive,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or a
        // converter throws partway through the rows.
        _stmt.close()
      }
    }
  }

  /**
   * Performs getAllFlow's query and row mapping as a single snapshot instead of a stream.
   * performSuspending(__db, true, false) runs it read-only and outside a transaction. Later
   * changes to the table are not reflected in the returned list.
   */
  public override suspend fun getAll(): List<ChildProfile> {
    val _sql: String = "SELECT * FROM child_profiles ORDER BY id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column names resolve the same way as in getAllFlow. Adding a column to ChildProfile
        // means extending this lookup and the row mapping in all four readers.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfBirthYear: Int = getColumnIndexOrThrow(_stmt, "birthYear")
        val _columnIndexOfBirthMonth: Int = getColumnIndexOrThrow(_stmt, "birthMonth")
        val _columnIndexOfBirthDay: Int = getColumnIndexOrThrow(_stmt, "birthDay")
        val _columnIndexOfAgeGroup: Int = getColumnIndexOrThrow(_stmt, "ageGroup")
        val _columnIndexOfInterests: Int = getColumnIndexOrThrow(_stmt, "interests")
        val _columnIndexOfAllowedChannels: Int = getColumnIndexOrThrow(_stmt, "allowedChannels")
        val _columnIndexOfBlockedChannels: Int = getColumnIndexOrThrow(_stmt, "blockedChannels")
        val _columnIndexOfAllowedVideos: Int = getColumnIndexOrThrow(_stmt, "allowedVideos")
        val _columnIndexOfBlockedVideos: Int = getColumnIndexOrThrow(_stmt, "blockedVideos")
        val _columnIndexOfBlockedKeywords: Int = getColumnIndexOrThrow(_stmt, "blockedKeywords")
        val _columnIndexOfMaximumVideoDurationMinutes: Int =
            getColumnIndexOrThrow(_stmt, "maximumVideoDurationMinutes")
        val _columnIndexOfDailyWatchLimitMinutes: Int =
            getColumnIndexOrThrow(_stmt, "dailyWatchLimitMinutes")
        val _columnIndexOfSearchEnabled: Int = getColumnIndexOrThrow(_stmt, "searchEnabled")
        val _columnIndexOfSearchMode: Int = getColumnIndexOrThrow(_stmt, "searchMode")
        val _columnIndexOfAllowShorts: Int = getColumnIndexOrThrow(_stmt, "allowShorts")
        val _columnIndexOfAllowLive: Int = getColumnIndexOrThrow(_stmt, "allowLive")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ChildProfile> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChildProfile
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAvatar: String
          _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          val _tmpBirthYear: Int
          _tmpBirthYear = _stmt.getLong(_columnIndexOfBirthYear).toInt()
          val _tmpBirthMonth: Int
          _tmpBirthMonth = _stmt.getLong(_columnIndexOfBirthMonth).toInt()
          val _tmpBirthDay: Int
          _tmpBirthDay = _stmt.getLong(_columnIndexOfBirthDay).toInt()
          val _tmpAgeGroup: AgeGroup
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfAgeGroup)
          _tmpAgeGroup = __kidsConverters.toAgeGroup(_tmp)
          val _tmpInterests: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfInterests)
          _tmpInterests = __kidsConverters.toStringList(_tmp_1)
          val _tmpAllowedChannels: List<String>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfAllowedChannels)
          _tmpAllowedChannels = __kidsConverters.toStringList(_tmp_2)
          val _tmpBlockedChannels: List<String>
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfBlockedChannels)
          _tmpBlockedChannels = __kidsConverters.toStringList(_tmp_3)
          val _tmpAllowedVideos: List<String>
          val _tmp_4: String
          _tmp_4 = _stmt.getText(_columnIndexOfAllowedVideos)
          _tmpAllowedVideos = __kidsConverters.toStringList(_tmp_4)
          val _tmpBlockedVideos: List<String>
          val _tmp_5: String
          _tmp_5 = _stmt.getText(_columnIndexOfBlockedVideos)
          _tmpBlockedVideos = __kidsConverters.toStringList(_tmp_5)
          val _tmpBlockedKeywords: List<String>
          val _tmp_6: String
          _tmp_6 = _stmt.getText(_columnIndexOfBlockedKeywords)
          _tmpBlockedKeywords = __kidsConverters.toStringList(_tmp_6)
          val _tmpMaximumVideoDurationMinutes: Int
          _tmpMaximumVideoDurationMinutes =
              _stmt.getLong(_columnIndexOfMaximumVideoDurationMinutes).toInt()
          val _tmpDailyWatchLimitMinutes: Int
          _tmpDailyWatchLimitMinutes = _stmt.getLong(_columnIndexOfDailyWatchLimitMinutes).toInt()
          val _tmpSearchEnabled: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfSearchEnabled).toInt()
          _tmpSearchEnabled = _tmp_7 != 0
          val _tmpSearchMode: SearchMode
          val _tmp_8: String
          _tmp_8 = _stmt.getText(_columnIndexOfSearchMode)
          _tmpSearchMode = __kidsConverters.toSearchMode(_tmp_8)
          val _tmpAllowShorts: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfAllowShorts).toInt()
          _tmpAllowShorts = _tmp_9 != 0
          val _tmpAllowLive: Boolean
          val _tmp_10: Int
          _tmp_10 = _stmt.getLong(_columnIndexOfAllowLive).toInt()
          _tmpAllowLive = _tmp_10 != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              ChildProfile(_tmpId,_tmpName,_tmpAvatar,_tmpBirthYear,_tmpBirthMonth,_tmpBirthDay,_tmpAgeGroup,_tmpInterests,_tmpAllowedChannels,_tmpBlockedChannels,_tmpAllowedVideos,_tmpBlockedVideos,_tmpBlockedKeywords,_tmpMaximumVideoDurationMinutes,_tmpDailyWatchLimitMinutes,_tmpSearchEnabled,_tmpSearchMode,_tmpAllowShorts,_tmpAllowLive,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the profile whose id equals the argument, or null when no row matches. LIMIT 1 stops
   * the scan after the first hit.
   */
  public override suspend fun getById(id: Long): ChildProfile? {
    val _sql: String = "SELECT * FROM child_profiles WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single placeholder is bound before the first step. Stepping an unbound statement
        // would compare id against NULL and match nothing.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfBirthYear: Int = getColumnIndexOrThrow(_stmt, "birthYear")
        val _columnIndexOfBirthMonth: Int = getColumnIndexOrThrow(_stmt, "birthMonth")
        val _columnIndexOfBirthDay: Int = getColumnIndexOrThrow(_stmt, "birthDay")
        val _columnIndexOfAgeGroup: Int = getColumnIndexOrThrow(_stmt, "ageGroup")
        val _columnIndexOfInterests: Int = getColumnIndexOrThrow(_stmt, "interests")
        val _columnIndexOfAllowedChannels: Int = getColumnIndexOrThrow(_stmt, "allowedChannels")
        val _columnIndexOfBlockedChannels: Int = getColumnIndexOrThrow(_stmt, "blockedChannels")
        val _columnIndexOfAllowedVideos: Int = getColumnIndexOrThrow(_stmt, "allowedVideos")
        val _columnIndexOfBlockedVideos: Int = getColumnIndexOrThrow(_stmt, "blockedVideos")
        val _columnIndexOfBlockedKeywords: Int = getColumnIndexOrThrow(_stmt, "blockedKeywords")
        val _columnIndexOfMaximumVideoDurationMinutes: Int =
            getColumnIndexOrThrow(_stmt, "maximumVideoDurationMinutes")
        val _columnIndexOfDailyWatchLimitMinutes: Int =
            getColumnIndexOrThrow(_stmt, "dailyWatchLimitMinutes")
        val _columnIndexOfSearchEnabled: Int = getColumnIndexOrThrow(_stmt, "searchEnabled")
        val _columnIndexOfSearchMode: Int = getColumnIndexOrThrow(_stmt, "searchMode")
        val _columnIndexOfAllowShorts: Int = getColumnIndexOrThrow(_stmt, "allowShorts")
        val _columnIndexOfAllowLive: Int = getColumnIndexOrThrow(_stmt, "allowLive")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: ChildProfile?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAvatar: String
          _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          val _tmpBirthYear: Int
          _tmpBirthYear = _stmt.getLong(_columnIndexOfBirthYear).toInt()
          val _tmpBirthMonth: Int
          _tmpBirthMonth = _stmt.getLong(_columnIndexOfBirthMonth).toInt()
          val _tmpBirthDay: Int
          _tmpBirthDay = _stmt.getLong(_columnIndexOfBirthDay).toInt()
          val _tmpAgeGroup: AgeGroup
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfAgeGroup)
          _tmpAgeGroup = __kidsConverters.toAgeGroup(_tmp)
          val _tmpInterests: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfInterests)
          _tmpInterests = __kidsConverters.toStringList(_tmp_1)
          val _tmpAllowedChannels: List<String>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfAllowedChannels)
          _tmpAllowedChannels = __kidsConverters.toStringList(_tmp_2)
          val _tmpBlockedChannels: List<String>
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfBlockedChannels)
          _tmpBlockedChannels = __kidsConverters.toStringList(_tmp_3)
          val _tmpAllowedVideos: List<String>
          val _tmp_4: String
          _tmp_4 = _stmt.getText(_columnIndexOfAllowedVideos)
          _tmpAllowedVideos = __kidsConverters.toStringList(_tmp_4)
          val _tmpBlockedVideos: List<String>
          val _tmp_5: String
          _tmp_5 = _stmt.getText(_columnIndexOfBlockedVideos)
          _tmpBlockedVideos = __kidsConverters.toStringList(_tmp_5)
          val _tmpBlockedKeywords: List<String>
          val _tmp_6: String
          _tmp_6 = _stmt.getText(_columnIndexOfBlockedKeywords)
          _tmpBlockedKeywords = __kidsConverters.toStringList(_tmp_6)
          val _tmpMaximumVideoDurationMinutes: Int
          _tmpMaximumVideoDurationMinutes =
              _stmt.getLong(_columnIndexOfMaximumVideoDurationMinutes).toInt()
          val _tmpDailyWatchLimitMinutes: Int
          _tmpDailyWatchLimitMinutes = _stmt.getLong(_columnIndexOfDailyWatchLimitMinutes).toInt()
          val _tmpSearchEnabled: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfSearchEnabled).toInt()
          _tmpSearchEnabled = _tmp_7 != 0
          val _tmpSearchMode: SearchMode
          val _tmp_8: String
          _tmp_8 = _stmt.getText(_columnIndexOfSearchMode)
          _tmpSearchMode = __kidsConverters.toSearchMode(_tmp_8)
          val _tmpAllowShorts: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfAllowShorts).toInt()
          _tmpAllowShorts = _tmp_9 != 0
          val _tmpAllowLive: Boolean
          val _tmp_10: Int
          _tmp_10 = _stmt.getLong(_columnIndexOfAllowLive).toInt()
          _tmpAllowLive = _tmp_10 != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result =
              ChildProfile(_tmpId,_tmpName,_tmpAvatar,_tmpBirthYear,_tmpBirthMonth,_tmpBirthDay,_tmpAgeGroup,_tmpInterests,_tmpAllowedChannels,_tmpBlockedChannels,_tmpAllowedVideos,_tmpBlockedVideos,_tmpBlockedKeywords,_tmpMaximumVideoDurationMinutes,_tmpDailyWatchLimitMinutes,_tmpSearchEnabled,_tmpSearchMode,_tmpAllowShorts,_tmpAllowLive,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          // No matching row yields null rather than an exception, so callers must handle an absent
          // profile.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * ORDER BY id ASC with LIMIT 1 selects the profile with the smallest id. With auto-assigned ids,
   * that is the earliest inserted profile still present.
   */
  public override suspend fun getFirst(): ChildProfile? {
    val _sql: String = "SELECT * FROM child_profiles ORDER BY id ASC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfBirthYear: Int = getColumnIndexOrThrow(_stmt, "birthYear")
        val _columnIndexOfBirthMonth: Int = getColumnIndexOrThrow(_stmt, "birthMonth")
        val _columnIndexOfBirthDay: Int = getColumnIndexOrThrow(_stmt, "birthDay")
        val _columnIndexOfAgeGroup: Int = getColumnIndexOrThrow(_stmt, "ageGroup")
        val _columnIndexOfInterests: Int = getColumnIndexOrThrow(_stmt, "interests")
        val _columnIndexOfAllowedChannels: Int = getColumnIndexOrThrow(_stmt, "allowedChannels")
        val _columnIndexOfBlockedChannels: Int = getColumnIndexOrThrow(_stmt, "blockedChannels")
        val _columnIndexOfAllowedVideos: Int = getColumnIndexOrThrow(_stmt, "allowedVideos")
        val _columnIndexOfBlockedVideos: Int = getColumnIndexOrThrow(_stmt, "blockedVideos")
        val _columnIndexOfBlockedKeywords: Int = getColumnIndexOrThrow(_stmt, "blockedKeywords")
        val _columnIndexOfMaximumVideoDurationMinutes: Int =
            getColumnIndexOrThrow(_stmt, "maximumVideoDurationMinutes")
        val _columnIndexOfDailyWatchLimitMinutes: Int =
            getColumnIndexOrThrow(_stmt, "dailyWatchLimitMinutes")
        val _columnIndexOfSearchEnabled: Int = getColumnIndexOrThrow(_stmt, "searchEnabled")
        val _columnIndexOfSearchMode: Int = getColumnIndexOrThrow(_stmt, "searchMode")
        val _columnIndexOfAllowShorts: Int = getColumnIndexOrThrow(_stmt, "allowShorts")
        val _columnIndexOfAllowLive: Int = getColumnIndexOrThrow(_stmt, "allowLive")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: ChildProfile?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAvatar: String
          _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          val _tmpBirthYear: Int
          _tmpBirthYear = _stmt.getLong(_columnIndexOfBirthYear).toInt()
          val _tmpBirthMonth: Int
          _tmpBirthMonth = _stmt.getLong(_columnIndexOfBirthMonth).toInt()
          val _tmpBirthDay: Int
          _tmpBirthDay = _stmt.getLong(_columnIndexOfBirthDay).toInt()
          val _tmpAgeGroup: AgeGroup
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfAgeGroup)
          _tmpAgeGroup = __kidsConverters.toAgeGroup(_tmp)
          val _tmpInterests: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfInterests)
          _tmpInterests = __kidsConverters.toStringList(_tmp_1)
          val _tmpAllowedChannels: List<String>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfAllowedChannels)
          _tmpAllowedChannels = __kidsConverters.toStringList(_tmp_2)
          val _tmpBlockedChannels: List<String>
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfBlockedChannels)
          _tmpBlockedChannels = __kidsConverters.toStringList(_tmp_3)
          val _tmpAllowedVideos: List<String>
          val _tmp_4: String
          _tmp_4 = _stmt.getText(_columnIndexOfAllowedVideos)
          _tmpAllowedVideos = __kidsConverters.toStringList(_tmp_4)
          val _tmpBlockedVideos: List<String>
          val _tmp_5: String
          _tmp_5 = _stmt.getText(_columnIndexOfBlockedVideos)
          _tmpBlockedVideos = __kidsConverters.toStringList(_tmp_5)
          val _tmpBlockedKeywords: List<String>
          val _tmp_6: String
          _tmp_6 = _stmt.getText(_columnIndexOfBlockedKeywords)
          _tmpBlockedKeywords = __kidsConverters.toStringList(_tmp_6)
          val _tmpMaximumVideoDurationMinutes: Int
          _tmpMaximumVideoDurationMinutes =
              _stmt.getLong(_columnIndexOfMaximumVideoDurationMinutes).toInt()
          val _tmpDailyWatchLimitMinutes: Int
          _tmpDailyWatchLimitMinutes = _stmt.getLong(_columnIndexOfDailyWatchLimitMinutes).toInt()
          val _tmpSearchEnabled: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfSearchEnabled).toInt()
          _tmpSearchEnabled = _tmp_7 != 0
          val _tmpSearchMode: SearchMode
          val _tmp_8: String
          _tmp_8 = _stmt.getText(_columnIndexOfSearchMode)
          _tmpSearchMode = __kidsConverters.toSearchMode(_tmp_8)
          val _tmpAllowShorts: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfAllowShorts).toInt()
          _tmpAllowShorts = _tmp_9 != 0
          val _tmpAllowLive: Boolean
          val _tmp_10: Int
          _tmp_10 = _stmt.getLong(_columnIndexOfAllowLive).toInt()
          _tmpAllowLive = _tmp_10 != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result =
              ChildProfile(_tmpId,_tmpName,_tmpAvatar,_tmpBirthYear,_tmpBirthMonth,_tmpBirthDay,_tmpAgeGroup,_tmpInterests,_tmpAllowedChannels,_tmpBlockedChannels,_tmpAllowedVideos,_tmpBlockedVideos,_tmpBlockedKeywords,_tmpMaximumVideoDurationMinutes,_tmpDailyWatchLimitMinutes,_tmpSearchEnabled,_tmpSearchMode,_tmpAllowShorts,_tmpAllowLive,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          // An empty table returns null, matching what getById returns for an unknown id.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the number of rows as a Long, read-only and outside a transaction.
   */
  public override suspend fun count(): Long {
    val _sql: String = "SELECT COUNT(*) FROM child_profiles"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        // COUNT(*) always produces exactly one row, even on an empty table, where the value is 0.
        // The else branch covers a statement that yields no row at all.
        if (_stmt.step()) {
          val _tmp: Long
          // Index 0 is the only column, the aggregate value itself.
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes by key without needing a full entity. The effect matches delete(profile) for the same
   * id. An unknown id removes nothing and reports nothing.
   */
  public override suspend fun deleteById(id: Long): Unit {
    val _sql: String = "DELETE FROM child_profiles WHERE id = ?"
    // The false, true arguments give a writable connection inside a transaction, as with the
    // adapter-based writes, so the invalidation tracker can then notify getAllFlow collectors.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // A DELETE produces no result rows. This single step executes it, and its false return is
        // ignored.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists converter classes that would have to be handed in from outside before this DAO can be
   * used.
   */
  public companion object {
    /**
     * An empty list means nothing needs to be supplied from outside, because the converter
     * instance is built directly in the __kidsConverters field.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
