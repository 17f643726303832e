/*
 * Stores and loads ParentSettings rows in the parent_settings table through Room, converting each
 * object field to a SQL column and back. The init block builds two statement adapters once: an
 * INSERT OR REPLACE adapter shared by insert and upsert, and an UPDATE OR ABORT adapter keyed on
 * id that update uses. Both read paths, the one-shot getSettings and the observable
 * getSettingsFlow, run the same query and the same mapping. Booleans are stored as 0/1 integers,
 * Int values are widened to Long, and the Float strength is stored as a double and narrowed back
 * to Float on read.
 */
package com.obbetra.hisnkids.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.obbetra.hisnkids.kids.model.ParentSettings
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Silences warnings about unchecked casts and about the underscore-prefixed local variable names
 * used throughout the class.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class ParentSettingsDao_Impl(
  __db: RoomDatabase,
) : ParentSettingsDao {
  /**
   * Database handle shared by every method, and all reads and writes go through it. Writes use
   * performSuspending and the observable query uses createFlow.
   */
  private val __db: RoomDatabase

  /**
   * Writes with INSERT OR REPLACE, so a row whose key already exists is replaced instead of
   * raising a conflict. insert and upsert both go through this adapter.
   */
  private val __insertAdapterOfParentSettings: EntityInsertAdapter<ParentSettings>

  /**
   * Writes with UPDATE OR ABORT keyed on id. A constraint violation aborts the statement and
   * throws, and an id with no matching row changes nothing.
   */
  private val __updateAdapterOfParentSettings: EntityDeleteOrUpdateAdapter<ParentSettings>
  /**
   * Both adapters are assigned here, before any DAO method can run. They are reused for every call
   * rather than rebuilt each time.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfParentSettings = object : EntityInsertAdapter<ParentSettings>() {
      // The column order in this list fixes placeholder positions 1 to 21, and bind below must use
      // exactly the same order.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `parent_settings` (`id`,`parentPinEnabled`,`parentPinHash`,`parentPinSalt`,`parentPinIterations`,`activeChildProfileId`,`allowUnknownChannels`,`failedPinAttempts`,`lockoutUntilTimestamp`,`audioProcessingRequired`,`eyeWarmFilterEnabled`,`eyeWarmFilterStrength`,`maxBrightnessPercent`,`eyeBreaksEnabled`,`nightModeEnabled`,`nightStartHour`,`nightEndHour`,`requireMadeForKids`,`backupEmail`,`lastBackupTimestamp`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds each field to its placeholder position. Example: parentPinEnabled = true binds 1 at
      // position 2, and a null parentPinHash binds SQL NULL at position 3.
      protected override fun bind(statement: SQLiteStatement, entity: ParentSettings) {
        statement.bindLong(1, entity.id)
        // A Boolean is stored as an integer, 1 for true and 0 for false, because the statement
        // only binds numbers, text and NULL.
        val _tmp: Int = if (entity.parentPinEnabled) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        val _tmpParentPinHash: String? = entity.parentPinHash
        // A nullable text field needs an explicit bindNull branch, since bindText takes a non-null
        // String.
        if (_tmpParentPinHash == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpParentPinHash)
        }
        val _tmpParentPinSalt: String? = entity.parentPinSalt
        if (_tmpParentPinSalt == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpParentPinSalt)
        }
        // The Int is widened to Long for bindLong, and the read path narrows it back with toInt().
        statement.bindLong(5, entity.parentPinIterations.toLong())
        // A null active profile id is stored as SQL NULL, and the read path turns that NULL back
        // into null.
        val _tmpActiveChildProfileId: Long? = entity.activeChildProfileId
        if (_tmpActiveChildProfileId == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpActiveChildProfileId)
        }
        val _tmp_1: Int = if (entity.allowUnknownChannels) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        statement.bindLong(8, entity.failedPinAttempts.toLong())
        statement.bindLong(9, entity.lockoutUntilTimestamp)
        val _tmp_2: Int = if (entity.audioProcessingRequired) 1 else 0
        statement.bindLong(10, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.eyeWarmFilterEnabled) 1 else 0
        statement.bindLong(11, _tmp_3.toLong())
        // The Float is widened to a double for storage. Converting float to double and back is
        // exact, so any finite strength value round-trips unchanged.
        statement.bindDouble(12, entity.eyeWarmFilterStrength.toDouble())
        statement.bindLong(13, entity.maxBrightnessPercent.toLong())
        val _tmp_4: Int = if (entity.eyeBreaksEnabled) 1 else 0
        statement.bindLong(14, _tmp_4.toLong())
        val _tmp_5: Int = if (entity.nightModeEnabled) 1 else 0
        statement.bindLong(15, _tmp_5.toLong())
        statement.bindLong(16, entity.nightStartHour.toLong())
        statement.bindLong(17, entity.nightEndHour.toLong())
        val _tmp_6: Int = if (entity.requireMadeForKids) 1 else 0
        statement.bindLong(18, _tmp_6.toLong())
        // backupEmail is bound with bindText and no null branch, so this column always receives
        // text from this adapter.
        statement.bindText(19, entity.backupEmail)
        statement.bindLong(20, entity.lastBackupTimestamp)
        statement.bindLong(21, entity.updatedAt)
      }
    }
    // Update adapter. Its SET list covers all 21 columns in the same order as the insert adapter.
    this.__updateAdapterOfParentSettings = object : EntityDeleteOrUpdateAdapter<ParentSettings>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `parent_settings` SET `id` = ?,`parentPinEnabled` = ?,`parentPinHash` = ?,`parentPinSalt` = ?,`parentPinIterations` = ?,`activeChildProfileId` = ?,`allowUnknownChannels` = ?,`failedPinAttempts` = ?,`lockoutUntilTimestamp` = ?,`audioProcessingRequired` = ?,`eyeWarmFilterEnabled` = ?,`eyeWarmFilterStrength` = ?,`maxBrightnessPercent` = ?,`eyeBreaksEnabled` = ?,`nightModeEnabled` = ?,`nightStartHour` = ?,`nightEndHour` = ?,`requireMadeForKids` = ?,`backupEmail` = ?,`lastBackupTimestamp` = ?,`updatedAt` = ? WHERE `id` = ?"

      // Positions 1 to 21 are bound exactly as in the insert adapter. Position 22 feeds the WHERE
      // clause.
      protected override fun bind(statement: SQLiteStatement, entity: ParentSettings) {
        statement.bindLong(1, entity.id)
        val _tmp: Int = if (entity.parentPinEnabled) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        val _tmpParentPinHash: String? = entity.parentPinHash
        if (_tmpParentPinHash == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpParentPinHash)
        }
        val _tmpParentPinSalt: String? = entity.parentPinSalt
        if (_tmpParentPinSalt == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpParentPinSalt)
        }
        statement.bindLong(5, entity.parentPinIterations.toLong())
        val _tmpActiveChildProfileId: Long? = entity.activeChildProfileId
        if (_tmpActiveChildProfileId == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpActiveChildProfileId)
        }
        val _tmp_1: Int = if (entity.allowUnknownChannels) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        statement.bindLong(8, entity.failedPinAttempts.toLong())
        statement.bindLong(9, entity.lockoutUntilTimestamp)
        val _tmp_2: Int = if (entity.audioProcessingRequired) 1 else 0
        statement.bindLong(10, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.eyeWarmFilterEnabled) 1 else 0
        statement.bindLong(11, _tmp_3.toLong())
        statement.bindDouble(12, entity.eyeWarmFilterStrength.toDouble())
        statement.bindLong(13, entity.maxBrightnessPercent.toLong())
        val _tmp_4: Int = if (entity.eyeBreaksEnabled) 1 else 0
        statement.bindLong(14, _tmp_4.toLong())
        val _tmp_5: Int = if (entity.nightModeEnabled) 1 else 0
        statement.bindLong(15, _tmp_5.toLong())
        statement.bindLong(16, entity.nightStartHour.toLong())
        statement.bindLong(17, entity.nightEndHour.toLong())
        val _tmp_6: Int = if (entity.requireMadeForKids) 1 else 0
        statement.bindLong(18, _tmp_6.toLong())
        statement.bindText(19, entity.backupEmail)
        statement.bindLong(20, entity.lastBackupTimestamp)
        statement.bindLong(21, entity.updatedAt)
        // id is bound a second time for WHERE `id` = ?, so the row is located by its current id
        // and the SET `id` clause writes that same value back.
        statement.bindLong(22, entity.id)
      }
    }
  }

  /**
   * Runs the insert on a writable connection inside a transaction (isReadOnly = false,
   * inTransaction = true).
   */
  public override suspend fun insert(settings: ParentSettings): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfParentSettings.insert(_connection, settings)
  }

  /**
   * Identical to insert. Both use the INSERT OR REPLACE adapter, so calling either with an
   * existing id replaces the whole row.
   */
  public override suspend fun upsert(settings: ParentSettings): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfParentSettings.insert(_connection, settings)
  }

  /**
   * handle returns the number of rows changed, but that count is discarded here, so an update that
   * matches no row completes silently.
   */
  public override suspend fun update(settings: ParentSettings): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfParentSettings.handle(_connection, settings)
  }

  /**
   * Returns a Flow that runs the query and then runs it again whenever a write touches
   * parent_settings, the table passed to createFlow. It emits null while no row has the requested
   * id.
   */
  public override fun getSettingsFlow(id: Long): Flow<ParentSettings?> {
    // LIMIT 1 means at most one row is ever read, even if several rows were to match.
    val _sql: String = "SELECT * FROM parent_settings WHERE id = ? LIMIT 1"
    return createFlow(__db, false, arrayOf("parent_settings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The query has one placeholder, so the id goes to index 1.
        _stmt.bindLong(_argIndex, id)
        // Columns are found by name in the SELECT * result, so the column order in the table does
        // not matter. A missing column throws instead of reading the wrong value.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfParentPinEnabled: Int = getColumnIndexOrThrow(_stmt, "parentPinEnabled")
        val _columnIndexOfParentPinHash: Int = getColumnIndexOrThrow(_stmt, "parentPinHash")
        val _columnIndexOfParentPinSalt: Int = getColumnIndexOrThrow(_stmt, "parentPinSalt")
        val _columnIndexOfParentPinIterations: Int = getColumnIndexOrThrow(_stmt,
            "parentPinIterations")
        val _columnIndexOfActiveChildProfileId: Int = getColumnIndexOrThrow(_stmt,
            "activeChildProfileId")
        val _columnIndexOfAllowUnknownChannels: Int = getColumnIndexOrThrow(_stmt,
            "allowUnknownChannels")
        val _columnIndexOfFailedPinAttempts: Int = getColumnIndexOrThrow(_stmt, "failedPinAttempts")
        val _columnIndexOfLockoutUntilTimestamp: Int = getColumnIndexOrThrow(_stmt,
            "lockoutUntilTimestamp")
        val _columnIndexOfAudioProcessingRequired: Int = getColumnIndexOrThrow(_stmt,
            "audioProcessingRequired")
        val _columnIndexOfEyeWarmFilterEnabled: Int = getColumnIndexOrThrow(_stmt,
            "eyeWarmFilterEnabled")
        val _columnIndexOfEyeWarmFilterStrength: Int = getColumnIndexOrThrow(_stmt,
            "eyeWarmFilterStrength")
        val _columnIndexOfMaxBrightnessPercent: Int = getColumnIndexOrThrow(_stmt,
            "maxBrightnessPercent")
        val _columnIndexOfEyeBreaksEnabled: Int = getColumnIndexOrThrow(_stmt, "eyeBreaksEnabled")
        val _columnIndexOfNightModeEnabled: Int = getColumnIndexOrThrow(_stmt, "nightModeEnabled")
        val _columnIndexOfNightStartHour: Int = getColumnIndexOrThrow(_stmt, "nightStartHour")
        val _columnIndexOfNightEndHour: Int = getColumnIndexOrThrow(_stmt, "nightEndHour")
        val _columnIndexOfRequireMadeForKids: Int = getColumnIndexOrThrow(_stmt,
            "requireMadeForKids")
        val _columnIndexOfBackupEmail: Int = getColumnIndexOrThrow(_stmt, "backupEmail")
        val _columnIndexOfLastBackupTimestamp: Int = getColumnIndexOrThrow(_stmt,
            "lastBackupTimestamp")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: ParentSettings?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpParentPinEnabled: Boolean
          val _tmp: Int
          // The stored integer becomes a Boolean by comparing it with 0, so any nonzero value such
          // as 2 reads as true.
          _tmp = _stmt.getLong(_columnIndexOfParentPinEnabled).toInt()
          _tmpParentPinEnabled = _tmp != 0
          val _tmpParentPinHash: String?
          if (_stmt.isNull(_columnIndexOfParentPinHash)) {
            _tmpParentPinHash = null
          } else {
            _tmpParentPinHash = _stmt.getText(_columnIndexOfParentPinHash)
          }
          val _tmpParentPinSalt: String?
          if (_stmt.isNull(_columnIndexOfParentPinSalt)) {
            _tmpParentPinSalt = null
          } else {
            _tmpParentPinSalt = _stmt.getText(_columnIndexOfParentPinSalt)
          }
          val _tmpParentPinIterations: Int
          // The stored integer is read as a Long and narrowed with toInt(), which keeps only its
          // low 32 bits.
          _tmpParentPinIterations = _stmt.getLong(_columnIndexOfParentPinIterations).toInt()
          val _tmpActiveChildProfileId: Long?
          if (_stmt.isNull(_columnIndexOfActiveChildProfileId)) {
            _tmpActiveChildProfileId = null
          } else {
            _tmpActiveChildProfileId = _stmt.getLong(_columnIndexOfActiveChildProfileId)
          }
          val _tmpAllowUnknownChannels: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfAllowUnknownChannels).toInt()
          _tmpAllowUnknownChannels = _tmp_1 != 0
          val _tmpFailedPinAttempts: Int
          _tmpFailedPinAttempts = _stmt.getLong(_columnIndexOfFailedPinAttempts).toInt()
          val _tmpLockoutUntilTimestamp: Long
          _tmpLockoutUntilTimestamp = _stmt.getLong(_columnIndexOfLockoutUntilTimestamp)
          val _tmpAudioProcessingRequired: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAudioProcessingRequired).toInt()
          _tmpAudioProcessingRequired = _tmp_2 != 0
          val _tmpEyeWarmFilterEnabled: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfEyeWarmFilterEnabled).toInt()
          _tmpEyeWarmFilterEnabled = _tmp_3 != 0
          val _tmpEyeWarmFilterStrength: Float
          // The value is read as a double and narrowed back to Float, the reverse of bindDouble in
          // the adapters.
          _tmpEyeWarmFilterStrength = _stmt.getDouble(_columnIndexOfEyeWarmFilterStrength).toFloat()
          val _tmpMaxBrightnessPercent: Int
          _tmpMaxBrightnessPercent = _stmt.getLong(_columnIndexOfMaxBrightnessPercent).toInt()
          val _tmpEyeBreaksEnabled: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfEyeBreaksEnabled).toInt()
          _tmpEyeBreaksEnabled = _tmp_4 != 0
          val _tmpNightModeEnabled: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfNightModeEnabled).toInt()
          _tmpNightModeEnabled = _tmp_5 != 0
          val _tmpNightStartHour: Int
          _tmpNightStartHour = _stmt.getLong(_columnIndexOfNightStartHour).toInt()
          val _tmpNightEndHour: Int
          _tmpNightEndHour = _stmt.getLong(_columnIndexOfNightEndHour).toInt()
          val _tmpRequireMadeForKids: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfRequireMadeForKids).toInt()
          _tmpRequireMadeForKids = _tmp_6 != 0
          val _tmpBackupEmail: String
          // Read with no NULL check because the model field is a non-null String.
          _tmpBackupEmail = _stmt.getText(_columnIndexOfBackupEmail)
          val _tmpLastBackupTimestamp: Long
          _tmpLastBackupTimestamp = _stmt.getLong(_columnIndexOfLastBackupTimestamp)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Arguments are passed by position, so their order must match the ParentSettings
          // constructor parameters exactly.
          _result =
              ParentSettings(_tmpId,_tmpParentPinEnabled,_tmpParentPinHash,_tmpParentPinSalt,_tmpParentPinIterations,_tmpActiveChildProfileId,_tmpAllowUnknownChannels,_tmpFailedPinAttempts,_tmpLockoutUntilTimestamp,_tmpAudioProcessingRequired,_tmpEyeWarmFilterEnabled,_tmpEyeWarmFilterStrength,_tmpMaxBrightnessPercent,_tmpEyeBreaksEnabled,_tmpNightModeEnabled,_tmpNightStartHour,_tmpNightEndHour,_tmpRequireMadeForKids,_tmpBackupEmail,_tmpLastBackupTimestamp,_tmpUpdatedAt)
        } else {
          _result = null
        }
        // The last expression of the try block becomes the lambda's result, either the mapped
        // object or null.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot version of getSettingsFlow. It uses the same query and the same column mapping but
   * returns a single value instead of observing the table.
   */
  public override suspend fun getSettings(id: Long): ParentSettings? {
    val _sql: String = "SELECT * FROM parent_settings WHERE id = ? LIMIT 1"
    // Runs on a read-only connection without opening a transaction (isReadOnly = true,
    // inTransaction = false).
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfParentPinEnabled: Int = getColumnIndexOrThrow(_stmt, "parentPinEnabled")
        val _columnIndexOfParentPinHash: Int = getColumnIndexOrThrow(_stmt, "parentPinHash")
        val _columnIndexOfParentPinSalt: Int = getColumnIndexOrThrow(_stmt, "parentPinSalt")
        val _columnIndexOfParentPinIterations: Int = getColumnIndexOrThrow(_stmt,
            "parentPinIterations")
        val _columnIndexOfActiveChildProfileId: Int = getColumnIndexOrThrow(_stmt,
            "activeChildProfileId")
        val _columnIndexOfAllowUnknownChannels: Int = getColumnIndexOrThrow(_stmt,
            "allowUnknownChannels")
        val _columnIndexOfFailedPinAttempts: Int = getColumnIndexOrThrow(_stmt, "failedPinAttempts")
        val _columnIndexOfLockoutUntilTimestamp: Int = getColumnIndexOrThrow(_stmt,
            "lockoutUntilTimestamp")
        val _columnIndexOfAudioProcessingRequired: Int = getColumnIndexOrThrow(_stmt,
            "audioProcessingRequired")
        val _columnIndexOfEyeWarmFilterEnabled: Int = getColumnIndexOrThrow(_stmt,
            "eyeWarmFilterEnabled")
        val _columnIndexOfEyeWarmFilterStrength: Int = getColumnIndexOrThrow(_stmt,
            "eyeWarmFilterStrength")
        val _columnIndexOfMaxBrightnessPercent: Int = getColumnIndexOrThrow(_stmt,
            "maxBrightnessPercent")
        val _columnIndexOfEyeBreaksEnabled: Int = getColumnIndexOrThrow(_stmt, "eyeBreaksEnabled")
        val _columnIndexOfNightModeEnabled: Int = getColumnIndexOrThrow(_stmt, "nightModeEnabled")
        val _columnIndexOfNightStartHour: Int = getColumnIndexOrThrow(_stmt, "nightStartHour")
        val _columnIndexOfNightEndHour: Int = getColumnIndexOrThrow(_stmt, "nightEndHour")
        val _columnIndexOfRequireMadeForKids: Int = getColumnIndexOrThrow(_stmt,
            "requireMadeForKids")
        val _columnIndexOfBackupEmail: Int = getColumnIndexOrThrow(_stmt, "backupEmail")
        val _columnIndexOfLastBackupTimestamp: Int = getColumnIndexOrThrow(_stmt,
            "lastBackupTimestamp")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: ParentSettings?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpParentPinEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfParentPinEnabled).toInt()
          _tmpParentPinEnabled = _tmp != 0
          val _tmpParentPinHash: String?
          if (_stmt.isNull(_columnIndexOfParentPinHash)) {
            _tmpParentPinHash = null
          } else {
            _tmpParentPinHash = _stmt.getText(_columnIndexOfParentPinHash)
          }
          val _tmpParentPinSalt: String?
          if (_stmt.isNull(_columnIndexOfParentPinSalt)) {
            _tmpParentPinSalt = null
          } else {
            _tmpParentPinSalt = _stmt.getText(_columnIndexOfParentPinSalt)
          }
          val _tmpParentPinIterations: Int
          _tmpParentPinIterations = _stmt.getLong(_columnIndexOfParentPinIterations).toInt()
          val _tmpActiveChildProfileId: Long?
          if (_stmt.isNull(_columnIndexOfActiveChildProfileId)) {
            _tmpActiveChildProfileId = null
          } else {
            _tmpActiveChildProfileId = _stmt.getLong(_columnIndexOfActiveChildProfileId)
          }
          val _tmpAllowUnknownChannels: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfAllowUnknownChannels).toInt()
          _tmpAllowUnknownChannels = _tmp_1 != 0
          val _tmpFailedPinAttempts: Int
          _tmpFailedPinAttempts = _stmt.getLong(_columnIndexOfFailedPinAttempts).toInt()
          val _tmpLockoutUntilTimestamp: Long
          _tmpLockoutUntilTimestamp = _stmt.getLong(_columnIndexOfLockoutUntilTimestamp)
          val _tmpAudioProcessingRequired: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAudioProcessingRequired).toInt()
          _tmpAudioProcessingRequired = _tmp_2 != 0
          val _tmpEyeWarmFilterEnabled: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfEyeWarmFilterEnabled).toInt()
          _tmpEyeWarmFilterEnabled = _tmp_3 != 0
          val _tmpEyeWarmFilterStrength: Float
          _tmpEyeWarmFilterStrength = _stmt.getDouble(_columnIndexOfEyeWarmFilterStrength).toFloat()
          val _tmpMaxBrightnessPercent: Int
          _tmpMaxBrightnessPercent = _stmt.getLong(_columnIndexOfMaxBrightnessPercent).toInt()
          val _tmpEyeBreaksEnabled: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfEyeBreaksEnabled).toInt()
          _tmpEyeBreaksEnabled = _tmp_4 != 0
          val _tmpNightModeEnabled: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfNightModeEnabled).toInt()
          _tmpNightModeEnabled = _tmp_5 != 0
          val _tmpNightStartHour: Int
          _tmpNightStartHour = _stmt.getLong(_columnIndexOfNightStartHour).toInt()
          val _tmpNightEndHour: Int
          _tmpNightEndHour = _stmt.getLong(_columnIndexOfNightEndHour).toInt()
          val _tmpRequireMadeForKids: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfRequireMadeForKids).toInt()
          _tmpRequireMadeForKids = _tmp_6 != 0
          val _tmpBackupEmail: String
          _tmpBackupEmail = _stmt.getText(_columnIndexOfBackupEmail)
          val _tmpLastBackupTimestamp: Long
          _tmpLastBackupTimestamp = _stmt.getLong(_columnIndexOfLastBackupTimestamp)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result =
              ParentSettings(_tmpId,_tmpParentPinEnabled,_tmpParentPinHash,_tmpParentPinSalt,_tmpParentPinIterations,_tmpActiveChildProfileId,_tmpAllowUnknownChannels,_tmpFailedPinAttempts,_tmpLockoutUntilTimestamp,_tmpAudioProcessingRequired,_tmpEyeWarmFilterEnabled,_tmpEyeWarmFilterStrength,_tmpMaxBrightnessPercent,_tmpEyeBreaksEnabled,_tmpNightModeEnabled,_tmpNightStartHour,_tmpNightEndHour,_tmpRequireMadeForKids,_tmpBackupEmail,_tmpLastBackupTimestamp,_tmpUpdatedAt)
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
   * Every column maps to a primitive type or a String, so no type converters are needed and the
   * list is empty.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
