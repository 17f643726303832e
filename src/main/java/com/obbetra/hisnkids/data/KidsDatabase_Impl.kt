/*
 * Defines the concrete Room database behind KidsDatabase: nine tables covering child profiles,
 * parent settings, per-child video decisions, watch history, favorites, review requests, channel
 * rules, offline videos and followed channels. When Room opens the file it asks createOpenDelegate
 * for a delegate. That delegate builds every table and index on a fresh database, drops them for a
 * destructive reset, and checks on every open that the live schema matches the expected one
 * exactly. The invalidation tracker and clearAllTables both name the same nine tables. Each DAO
 * accessor hands out one lazily built DAO that shares this database instance.
 */
package com.obbetra.hisnkids.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

/**
 * Subclass of KidsDatabase that supplies its abstract DAO accessors and the Room hooks for schema
 * creation, validation, change tracking and clearing; the two suppressed warnings cover the casts
 * and deprecated APIs used by this kind of Room implementation.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class KidsDatabase_Impl : KidsDatabase() {
  /**
   * Each DAO is built on first use, not when the database is constructed, and Kotlin's default
   * lazy is synchronized, so concurrent first calls still produce one instance per database.
   * Passing this gives the DAO the database it runs its queries through.
   */
  private val _childProfileDao: Lazy<ChildProfileDao> = lazy {
    ChildProfileDao_Impl(this)
  }

  /**
   * Same lazy, one-instance pattern; backs parentSettingsDao() and is never built if that accessor
   * is never called.
   */
  private val _parentSettingsDao: Lazy<ParentSettingsDao> = lazy {
    ParentSettingsDao_Impl(this)
  }

  /**
   * Lazily built on the first videoDecisionDao() call and reused afterwards.
   */
  private val _videoDecisionDao: Lazy<VideoDecisionDao> = lazy {
    VideoDecisionDao_Impl(this)
  }

  /**
   * Lazily built on the first watchHistoryDao() call and reused afterwards.
   */
  private val _watchHistoryDao: Lazy<WatchHistoryDao> = lazy {
    WatchHistoryDao_Impl(this)
  }

  /**
   * Lazily built on the first favoriteVideoDao() call and reused afterwards.
   */
  private val _favoriteVideoDao: Lazy<FavoriteVideoDao> = lazy {
    FavoriteVideoDao_Impl(this)
  }

  /**
   * Lazily built on the first childReviewRequestDao() call and reused afterwards.
   */
  private val _childReviewRequestDao: Lazy<ChildReviewRequestDao> = lazy {
    ChildReviewRequestDao_Impl(this)
  }

  /**
   * Lazily built on the first channelRuleDao() call and reused afterwards.
   */
  private val _channelRuleDao: Lazy<ChannelRuleDao> = lazy {
    ChannelRuleDao_Impl(this)
  }

  /**
   * Lazily built on the first offlineVideoDao() call and reused afterwards.
   */
  private val _offlineVideoDao: Lazy<OfflineVideoDao> = lazy {
    OfflineVideoDao_Impl(this)
  }

  /**
   * Lazily built on the first followedChannelDao() call and reused afterwards.
   */
  private val _followedChannelDao: Lazy<FollowedChannelDao> = lazy {
    FollowedChannelDao_Impl(this)
  }

  /**
   * Room calls this while opening the database and uses the returned delegate for every lifecycle
   * step: creating tables, running migration hooks, validating the schema and starting change
   * tracking. Any change to a table must be made consistently in createAllTables, onValidateSchema
   * and the table lists further down.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 8 is compared with the on-disk version to decide whether migrations run. The
    // first string equals the value that createAllTables stores in room_master_table. Room
    // compares the stored value with this one on open, so a schema change without a matching
    // identity change is detected. The third argument is a second accepted form of that identity.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(8, "f22b3f59fe8e60f54086f286201d1ef0", "a5b7105c514ca4ba38343fe9df37caa7") {
      // Runs when the database file has no schema yet. Each statement uses IF NOT EXISTS, so
      // running it again over existing tables leaves them and their rows untouched.
      public override fun createAllTables(connection: SQLiteConnection): Unit {
        // Id is AUTOINCREMENT, so SQLite never reuses an id after its row is deleted. List-like
        // fields such as allowedChannels and blockedKeywords are single TEXT columns, and flags
        // such as searchEnabled and allowShorts are INTEGER.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `child_profiles` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `avatar` TEXT NOT NULL, `birthYear` INTEGER NOT NULL, `birthMonth` INTEGER NOT NULL, `birthDay` INTEGER NOT NULL, `ageGroup` TEXT NOT NULL, `interests` TEXT NOT NULL, `allowedChannels` TEXT NOT NULL, `blockedChannels` TEXT NOT NULL, `allowedVideos` TEXT NOT NULL, `blockedVideos` TEXT NOT NULL, `blockedKeywords` TEXT NOT NULL, `maximumVideoDurationMinutes` INTEGER NOT NULL, `dailyWatchLimitMinutes` INTEGER NOT NULL, `searchEnabled` INTEGER NOT NULL, `searchMode` TEXT NOT NULL, `allowShorts` INTEGER NOT NULL, `allowLive` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)")
        // The key id has no AUTOINCREMENT, so whoever inserts chooses it. The PIN hash, PIN salt
        // and activeChildProfileId are the only nullable columns. The DEFAULT clauses fill rows
        // inserted without those columns, and each must match the default string checked in
        // onValidateSchema character for character, for example DEFAULT 0.2 against "0.2".
        connection.execSQL("CREATE TABLE IF NOT EXISTS `parent_settings` (`id` INTEGER NOT NULL, `parentPinEnabled` INTEGER NOT NULL, `parentPinHash` TEXT, `parentPinSalt` TEXT, `parentPinIterations` INTEGER NOT NULL, `activeChildProfileId` INTEGER, `allowUnknownChannels` INTEGER NOT NULL, `failedPinAttempts` INTEGER NOT NULL, `lockoutUntilTimestamp` INTEGER NOT NULL, `audioProcessingRequired` INTEGER NOT NULL, `eyeWarmFilterEnabled` INTEGER NOT NULL DEFAULT 1, `eyeWarmFilterStrength` REAL NOT NULL DEFAULT 0.2, `maxBrightnessPercent` INTEGER NOT NULL DEFAULT 50, `eyeBreaksEnabled` INTEGER NOT NULL DEFAULT 1, `nightModeEnabled` INTEGER NOT NULL DEFAULT 1, `nightStartHour` INTEGER NOT NULL DEFAULT 19, `nightEndHour` INTEGER NOT NULL DEFAULT 6, `requireMadeForKids` INTEGER NOT NULL DEFAULT 0, `backupEmail` TEXT NOT NULL DEFAULT '', `lastBackupTimestamp` INTEGER NOT NULL DEFAULT 0, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // One row records a decision about one video for one child. The channel and title columns
        // are nullable, so a decision can be stored before that metadata is known.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `video_decisions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `videoId` TEXT NOT NULL, `childProfileId` INTEGER NOT NULL, `decision` TEXT NOT NULL, `channelId` TEXT, `videoTitle` TEXT, `channelTitle` TEXT, `timestamp` INTEGER NOT NULL)")
        // The unique pair means a child can have at most one decision row per video. A second
        // insert for the same videoId and childProfileId hits a constraint conflict, and the
        // outcome depends on the conflict strategy the DAO uses.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_video_decisions_videoId_childProfileId` ON `video_decisions` (`videoId`, `childProfileId`)")
        // Non-unique indexes that speed up lookups by channel and by decision value; the
        // validation step expects both.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_video_decisions_channelId` ON `video_decisions` (`channelId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_video_decisions_decision` ON `video_decisions` (`decision`)")
        // No unique constraint here, so watching the same video again adds another row instead of
        // replacing the first one.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `watch_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `childProfileId` INTEGER NOT NULL, `videoId` TEXT NOT NULL, `videoTitle` TEXT NOT NULL, `channelName` TEXT NOT NULL, `channelId` TEXT NOT NULL, `thumbnailUrl` TEXT NOT NULL, `watchedDurationSeconds` INTEGER NOT NULL, `totalDurationSeconds` INTEGER NOT NULL, `completed` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL)")
        // Separate single-column indexes on child, video and time, for filtering and sorting
        // history by any one of them.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_watch_history_childProfileId` ON `watch_history` (`childProfileId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_watch_history_videoId` ON `watch_history` (`videoId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_watch_history_timestamp` ON `watch_history` (`timestamp`)")
        // Favorites are scoped per child through childProfileId; every column is NOT NULL, so the
        // title, channel and thumbnail must be known when a favorite is added.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `favorite_videos` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `childProfileId` INTEGER NOT NULL, `videoId` TEXT NOT NULL, `videoTitle` TEXT NOT NULL, `channelName` TEXT NOT NULL, `channelId` TEXT NOT NULL, `thumbnailUrl` TEXT NOT NULL, `durationSeconds` INTEGER NOT NULL, `addedAt` INTEGER NOT NULL)")
        // Both this index and the unique pair index below are part of the expected schema, and the
        // validation step requires both.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_favorite_videos_childProfileId` ON `favorite_videos` (`childProfileId`)")
        // Keeps a video to one favorite row per child; the same video can still be a favorite of
        // several different children.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_favorite_videos_childProfileId_videoId` ON `favorite_videos` (`childProfileId`, `videoId`)")
        // Review requests copy the child's name and the video details into the row, so showing a
        // request needs no join. No unique index exists, so repeat requests for the same video are
        // kept as separate rows.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `child_review_requests` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `childProfileId` INTEGER NOT NULL, `childName` TEXT NOT NULL, `videoId` TEXT NOT NULL, `videoTitle` TEXT NOT NULL, `channelName` TEXT NOT NULL, `channelId` TEXT NOT NULL, `thumbnailUrl` TEXT NOT NULL, `reasonForReview` TEXT NOT NULL, `status` TEXT NOT NULL, `requestedAt` INTEGER NOT NULL)")
        // Indexes for listing requests per child and filtering by status.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_child_review_requests_childProfileId` ON `child_review_requests` (`childProfileId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_child_review_requests_status` ON `child_review_requests` (`status`)")
        // Keyed by channelId alone, with no child column, so each channel has one rule row shared
        // by every profile. The note column may be null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `channel_rules` (`channelId` TEXT NOT NULL, `channelName` TEXT NOT NULL, `thumbnailUrl` TEXT NOT NULL, `status` TEXT NOT NULL, `note` TEXT, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`channelId`))")
        // The unique index on the key column and the status index are both expected by the
        // validation step, so neither can be dropped from only one place.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_channel_rules_channelId` ON `channel_rules` (`channelId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_channel_rules_status` ON `channel_rules` (`status`)")
        // Keyed by videoId with no child column, so a downloaded video is one row shared by every
        // profile; localFilePath and fileSizeBytes describe the stored file.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `offline_videos` (`videoId` TEXT NOT NULL, `title` TEXT NOT NULL, `channelName` TEXT NOT NULL, `channelId` TEXT NOT NULL, `thumbnailUrl` TEXT NOT NULL, `durationSeconds` INTEGER NOT NULL, `localFilePath` TEXT NOT NULL, `fileSizeBytes` INTEGER NOT NULL, `downloadedAt` INTEGER NOT NULL, PRIMARY KEY(`videoId`))")
        // Followed channels are per child; avatarUrl is required, so it must be known when the
        // channel is followed.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `followed_channels` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `childProfileId` INTEGER NOT NULL, `channelId` TEXT NOT NULL, `channelName` TEXT NOT NULL, `avatarUrl` TEXT NOT NULL, `followedAt` INTEGER NOT NULL)")
        // The unique pair index limits each child to one follow row per channel; the single-column
        // index serves per-child listings.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_followed_channels_childProfileId` ON `followed_channels` (`childProfileId`)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_followed_channels_childProfileId_channelId` ON `followed_channels` (`childProfileId`, `channelId`)")
        // Room's bookkeeping table; it holds one row that records which schema identity built this
        // file.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE with the fixed key 42 means a rerun overwrites the single row instead
        // of failing or adding a second one.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f22b3f59fe8e60f54086f286201d1ef0')")
      }

      // Used when Room rebuilds the database destructively. Only the nine entity tables are
      // dropped, and their indexes go with them. room_master_table is left in place and is
      // rewritten when createAllTables runs next.
      public override fun dropAllTables(connection: SQLiteConnection): Unit {
        connection.execSQL("DROP TABLE IF EXISTS `child_profiles`")
        connection.execSQL("DROP TABLE IF EXISTS `parent_settings`")
        connection.execSQL("DROP TABLE IF EXISTS `video_decisions`")
        connection.execSQL("DROP TABLE IF EXISTS `watch_history`")
        connection.execSQL("DROP TABLE IF EXISTS `favorite_videos`")
        connection.execSQL("DROP TABLE IF EXISTS `child_review_requests`")
        connection.execSQL("DROP TABLE IF EXISTS `channel_rules`")
        connection.execSQL("DROP TABLE IF EXISTS `offline_videos`")
        connection.execSQL("DROP TABLE IF EXISTS `followed_channels`")
      }

      // No rows are seeded, so after creation every table is empty, parent_settings included.
      public override fun onCreate(connection: SQLiteConnection): Unit {
      }

      // Registers the invalidation tracker on the opened connection, so writes to the tracked
      // tables can be reported to observers from then on.
      public override fun onOpen(connection: SQLiteConnection): Unit {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration and removes Room's FTS sync triggers. This schema declares no
      // FTS tables, because the shadow table map built later is empty, so normally nothing
      // matches.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      // Nothing is needed after a migration here, because onValidateSchema checks the result on
      // its own.
      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      // Checks the nine tables in the order child_profiles through followed_channels. For each one
      // it builds the expected TableInfo, reads the live one from the connection and compares
      // them. It returns at the first mismatch, so only one bad table is reported per open. A
      // false result makes Room refuse to open the database.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsChildProfiles: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, declared type, NOT NULL, primary key position and default.
        // Here id is NOT NULL with position 1, the first key column; position 0 marks a column
        // outside the key, and null means no DEFAULT clause.
        _columnsChildProfiles.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChildProfiles.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChildProfiles.put("avatar", TableInfo.Column("avatar", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChildProfiles.put("birthYear", TableInfo.Column("birthYear", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChildProfiles.put("birthMonth", TableInfo.Column("birthMonth", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChildProfiles.put("birthDay", TableInfo.Column("birthDay", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChildProfiles.put("ageGroup", TableInfo.Column("ageGroup", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChildProfiles.put("interests", TableInfo.Column("interests", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChildProfiles.put("allowedChannels", TableInfo.Column("allowedChannels", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChildProfiles.put("blockedChannels", TableInfo.Column("blockedChannels", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChildProfiles.put("allowedVideos", TableInfo.Column("allowedVideos", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChildProfiles.put("blockedVideos", TableInfo.Column("blockedVideos", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChildProfiles.put("blockedKeywords", TableInfo.Column("blockedKeywords", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChildProfiles.put("maximumVideoDurationMinutes", TableInfo.Column("maximumVideoDurationMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChildProfiles.put("dailyWatchLimitMinutes", TableInfo.Column("dailyWatchLimitMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChildProfiles.put("searchEnabled", TableInfo.Column("searchEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChildProfiles.put("searchMode", TableInfo.Column("searchMode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChildProfiles.put("allowShorts", TableInfo.Column("allowShorts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChildProfiles.put("allowLive", TableInfo.Column("allowLive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChildProfiles.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChildProfiles.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // child_profiles has no foreign keys and no indexes, so the live table must have none
        // either. An index added with raw SQL alone would make validation fail.
        val _foreignKeysChildProfiles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChildProfiles: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChildProfiles: TableInfo = TableInfo("child_profiles", _columnsChildProfiles, _foreignKeysChildProfiles, _indicesChildProfiles)
        // Reads the table's current columns, foreign keys and indices from the database so they
        // can be compared with the expected shape.
        val _existingChildProfiles: TableInfo = read(connection, "child_profiles")
        // Equality covers every column's type, nullability, key position and default, plus the
        // foreign keys and indices. A single differing column, for example a nullable name, makes
        // the tables unequal.
        if (!_infoChildProfiles.equals(_existingChildProfiles)) {
          // The message names the table and its model class, then prints the Expected and Found
          // table descriptions. trimMargin strips everything up to each leading bar, so the
          // message starts cleanly at the table name.
          return RoomOpenDelegate.ValidationResult(false, """
              |child_profiles(com.obbetra.hisnkids.kids.model.ChildProfile).
              | Expected:
              |""".trimMargin() + _infoChildProfiles + """
              |
              | Found:
              |""".trimMargin() + _existingChildProfiles)
        }
        // Expected shape of parent_settings; it must mirror the CREATE statement above column for
        // column, defaults included.
        val _columnsParentSettings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsParentSettings.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsParentSettings.put("parentPinEnabled", TableInfo.Column("parentPinEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // NOT NULL is false for the PIN hash and salt here, matching the CREATE statement where
        // these TEXT columns have no NOT NULL.
        _columnsParentSettings.put("parentPinHash", TableInfo.Column("parentPinHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsParentSettings.put("parentPinSalt", TableInfo.Column("parentPinSalt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsParentSettings.put("parentPinIterations", TableInfo.Column("parentPinIterations", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // activeChildProfileId is nullable, so the settings row can exist while no profile is
        // active.
        _columnsParentSettings.put("activeChildProfileId", TableInfo.Column("activeChildProfileId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsParentSettings.put("allowUnknownChannels", TableInfo.Column("allowUnknownChannels", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsParentSettings.put("failedPinAttempts", TableInfo.Column("failedPinAttempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsParentSettings.put("lockoutUntilTimestamp", TableInfo.Column("lockoutUntilTimestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsParentSettings.put("audioProcessingRequired", TableInfo.Column("audioProcessingRequired", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // From here on the default strings are compared as text against the live DEFAULT clauses.
        // Changing DEFAULT 1 in createAllTables without changing "1" here, or the reverse, fails
        // validation on the next open.
        _columnsParentSettings.put("eyeWarmFilterEnabled", TableInfo.Column("eyeWarmFilterEnabled", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
        // A REAL column with default "0.2"; the text must read exactly as written in the CREATE
        // statement.
        _columnsParentSettings.put("eyeWarmFilterStrength", TableInfo.Column("eyeWarmFilterStrength", "REAL", true, 0, "0.2", TableInfo.CREATED_FROM_ENTITY))
        _columnsParentSettings.put("maxBrightnessPercent", TableInfo.Column("maxBrightnessPercent", "INTEGER", true, 0, "50", TableInfo.CREATED_FROM_ENTITY))
        _columnsParentSettings.put("eyeBreaksEnabled", TableInfo.Column("eyeBreaksEnabled", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
        _columnsParentSettings.put("nightModeEnabled", TableInfo.Column("nightModeEnabled", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
        // Default hours 19 and 6, stored as the strings "19" and "6" for the comparison.
        _columnsParentSettings.put("nightStartHour", TableInfo.Column("nightStartHour", "INTEGER", true, 0, "19", TableInfo.CREATED_FROM_ENTITY))
        _columnsParentSettings.put("nightEndHour", TableInfo.Column("nightEndHour", "INTEGER", true, 0, "6", TableInfo.CREATED_FROM_ENTITY))
        _columnsParentSettings.put("requireMadeForKids", TableInfo.Column("requireMadeForKids", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        // The default is held as the SQL literal, quotes included, exactly as it appears in the
        // CREATE statement.
        _columnsParentSettings.put("backupEmail", TableInfo.Column("backupEmail", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsParentSettings.put("lastBackupTimestamp", TableInfo.Column("lastBackupTimestamp", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsParentSettings.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysParentSettings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesParentSettings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoParentSettings: TableInfo = TableInfo("parent_settings", _columnsParentSettings, _foreignKeysParentSettings, _indicesParentSettings)
        val _existingParentSettings: TableInfo = read(connection, "parent_settings")
        if (!_infoParentSettings.equals(_existingParentSettings)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |parent_settings(com.obbetra.hisnkids.kids.model.ParentSettings).
              | Expected:
              |""".trimMargin() + _infoParentSettings + """
              |
              | Found:
              |""".trimMargin() + _existingParentSettings)
        }
        // Expected shape of video_decisions: three nullable metadata columns plus one unique and
        // two plain indexes.
        val _columnsVideoDecisions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsVideoDecisions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoDecisions.put("videoId", TableInfo.Column("videoId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoDecisions.put("childProfileId", TableInfo.Column("childProfileId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoDecisions.put("decision", TableInfo.Column("decision", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoDecisions.put("channelId", TableInfo.Column("channelId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoDecisions.put("videoTitle", TableInfo.Column("videoTitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoDecisions.put("channelTitle", TableInfo.Column("channelTitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoDecisions.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVideoDecisions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVideoDecisions: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are name, unique flag, column list and one sort order per column. The
        // unique pair here matches the CREATE UNIQUE INDEX on videoId and childProfileId, with
        // both columns ascending.
        _indicesVideoDecisions.add(TableInfo.Index("index_video_decisions_videoId_childProfileId", true, listOf("videoId", "childProfileId"), listOf("ASC", "ASC")))
        // Non-unique indexes take false as the unique flag; their names must match the CREATE
        // INDEX names exactly.
        _indicesVideoDecisions.add(TableInfo.Index("index_video_decisions_channelId", false, listOf("channelId"), listOf("ASC")))
        _indicesVideoDecisions.add(TableInfo.Index("index_video_decisions_decision", false, listOf("decision"), listOf("ASC")))
        val _infoVideoDecisions: TableInfo = TableInfo("video_decisions", _columnsVideoDecisions, _foreignKeysVideoDecisions, _indicesVideoDecisions)
        val _existingVideoDecisions: TableInfo = read(connection, "video_decisions")
        if (!_infoVideoDecisions.equals(_existingVideoDecisions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |video_decisions(com.obbetra.hisnkids.kids.model.VideoDecision).
              | Expected:
              |""".trimMargin() + _infoVideoDecisions + """
              |
              | Found:
              |""".trimMargin() + _existingVideoDecisions)
        }
        // Expected shape of watch_history; every column is NOT NULL and only plain indexes exist,
        // matching the duplicate-friendly table above.
        val _columnsWatchHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWatchHistory.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchHistory.put("childProfileId", TableInfo.Column("childProfileId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchHistory.put("videoId", TableInfo.Column("videoId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchHistory.put("videoTitle", TableInfo.Column("videoTitle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchHistory.put("channelName", TableInfo.Column("channelName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchHistory.put("channelId", TableInfo.Column("channelId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchHistory.put("thumbnailUrl", TableInfo.Column("thumbnailUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchHistory.put("watchedDurationSeconds", TableInfo.Column("watchedDurationSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchHistory.put("totalDurationSeconds", TableInfo.Column("totalDurationSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchHistory.put("completed", TableInfo.Column("completed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchHistory.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWatchHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWatchHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        // Three independent single-column indexes; dropping any of them from createAllTables
        // without dropping it here fails validation.
        _indicesWatchHistory.add(TableInfo.Index("index_watch_history_childProfileId", false, listOf("childProfileId"), listOf("ASC")))
        _indicesWatchHistory.add(TableInfo.Index("index_watch_history_videoId", false, listOf("videoId"), listOf("ASC")))
        _indicesWatchHistory.add(TableInfo.Index("index_watch_history_timestamp", false, listOf("timestamp"), listOf("ASC")))
        val _infoWatchHistory: TableInfo = TableInfo("watch_history", _columnsWatchHistory, _foreignKeysWatchHistory, _indicesWatchHistory)
        val _existingWatchHistory: TableInfo = read(connection, "watch_history")
        if (!_infoWatchHistory.equals(_existingWatchHistory)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |watch_history(com.obbetra.hisnkids.kids.model.WatchHistoryEntry).
              | Expected:
              |""".trimMargin() + _infoWatchHistory + """
              |
              | Found:
              |""".trimMargin() + _existingWatchHistory)
        }
        // Expected shape of favorite_videos, including both the plain child index and the unique
        // child and video pair.
        val _columnsFavoriteVideos: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFavoriteVideos.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoriteVideos.put("childProfileId", TableInfo.Column("childProfileId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoriteVideos.put("videoId", TableInfo.Column("videoId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoriteVideos.put("videoTitle", TableInfo.Column("videoTitle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoriteVideos.put("channelName", TableInfo.Column("channelName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoriteVideos.put("channelId", TableInfo.Column("channelId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoriteVideos.put("thumbnailUrl", TableInfo.Column("thumbnailUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoriteVideos.put("durationSeconds", TableInfo.Column("durationSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoriteVideos.put("addedAt", TableInfo.Column("addedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFavoriteVideos: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFavoriteVideos: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFavoriteVideos.add(TableInfo.Index("index_favorite_videos_childProfileId", false, listOf("childProfileId"), listOf("ASC")))
        // The unique flag is true with column order childProfileId then videoId, the same order as
        // in the CREATE statement.
        _indicesFavoriteVideos.add(TableInfo.Index("index_favorite_videos_childProfileId_videoId", true, listOf("childProfileId", "videoId"), listOf("ASC", "ASC")))
        val _infoFavoriteVideos: TableInfo = TableInfo("favorite_videos", _columnsFavoriteVideos, _foreignKeysFavoriteVideos, _indicesFavoriteVideos)
        val _existingFavoriteVideos: TableInfo = read(connection, "favorite_videos")
        if (!_infoFavoriteVideos.equals(_existingFavoriteVideos)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |favorite_videos(com.obbetra.hisnkids.kids.model.FavoriteVideo).
              | Expected:
              |""".trimMargin() + _infoFavoriteVideos + """
              |
              | Found:
              |""".trimMargin() + _existingFavoriteVideos)
        }
        // Expected shape of child_review_requests: eleven NOT NULL columns and two plain indexes.
        val _columnsChildReviewRequests: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChildReviewRequests.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChildReviewRequests.put("childProfileId", TableInfo.Column("childProfileId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChildReviewRequests.put("childName", TableInfo.Column("childName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChildReviewRequests.put("videoId", TableInfo.Column("videoId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChildReviewRequests.put("videoTitle", TableInfo.Column("videoTitle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChildReviewRequests.put("channelName", TableInfo.Column("channelName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChildReviewRequests.put("channelId", TableInfo.Column("channelId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChildReviewRequests.put("thumbnailUrl", TableInfo.Column("thumbnailUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChildReviewRequests.put("reasonForReview", TableInfo.Column("reasonForReview", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChildReviewRequests.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChildReviewRequests.put("requestedAt", TableInfo.Column("requestedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChildReviewRequests: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChildReviewRequests: MutableSet<TableInfo.Index> = mutableSetOf()
        // The indexes on child and status are the only ones expected; a unique index added in SQL
        // alone would make validation fail.
        _indicesChildReviewRequests.add(TableInfo.Index("index_child_review_requests_childProfileId", false, listOf("childProfileId"), listOf("ASC")))
        _indicesChildReviewRequests.add(TableInfo.Index("index_child_review_requests_status", false, listOf("status"), listOf("ASC")))
        val _infoChildReviewRequests: TableInfo = TableInfo("child_review_requests", _columnsChildReviewRequests, _foreignKeysChildReviewRequests, _indicesChildReviewRequests)
        val _existingChildReviewRequests: TableInfo = read(connection, "child_review_requests")
        if (!_infoChildReviewRequests.equals(_existingChildReviewRequests)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |child_review_requests(com.obbetra.hisnkids.kids.model.ChildReviewRequest).
              | Expected:
              |""".trimMargin() + _infoChildReviewRequests + """
              |
              | Found:
              |""".trimMargin() + _existingChildReviewRequests)
        }
        // Expected shape of channel_rules, the table keyed by text instead of an integer id.
        val _columnsChannelRules: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // channelId is TEXT with key position 1, so it is both the identity of each row and the
        // column the unique index covers.
        _columnsChannelRules.put("channelId", TableInfo.Column("channelId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelRules.put("channelName", TableInfo.Column("channelName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelRules.put("thumbnailUrl", TableInfo.Column("thumbnailUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelRules.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // note is the only nullable column of this table.
        _columnsChannelRules.put("note", TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelRules.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChannelRules: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChannelRules: MutableSet<TableInfo.Index> = mutableSetOf()
        // This unique index on the key column is expected in addition to the key itself.
        _indicesChannelRules.add(TableInfo.Index("index_channel_rules_channelId", true, listOf("channelId"), listOf("ASC")))
        _indicesChannelRules.add(TableInfo.Index("index_channel_rules_status", false, listOf("status"), listOf("ASC")))
        val _infoChannelRules: TableInfo = TableInfo("channel_rules", _columnsChannelRules, _foreignKeysChannelRules, _indicesChannelRules)
        val _existingChannelRules: TableInfo = read(connection, "channel_rules")
        if (!_infoChannelRules.equals(_existingChannelRules)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |channel_rules(com.obbetra.hisnkids.kids.model.ChannelRule).
              | Expected:
              |""".trimMargin() + _infoChannelRules + """
              |
              | Found:
              |""".trimMargin() + _existingChannelRules)
        }
        // Expected shape of offline_videos, keyed by the TEXT videoId.
        val _columnsOfflineVideos: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Key position 1 on videoId; no other column takes part in the key.
        _columnsOfflineVideos.put("videoId", TableInfo.Column("videoId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineVideos.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineVideos.put("channelName", TableInfo.Column("channelName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineVideos.put("channelId", TableInfo.Column("channelId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineVideos.put("thumbnailUrl", TableInfo.Column("thumbnailUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineVideos.put("durationSeconds", TableInfo.Column("durationSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineVideos.put("localFilePath", TableInfo.Column("localFilePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineVideos.put("fileSizeBytes", TableInfo.Column("fileSizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineVideos.put("downloadedAt", TableInfo.Column("downloadedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOfflineVideos: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOfflineVideos: MutableSet<TableInfo.Index> = mutableSetOf()
        // Empty foreign key and index sets, matching the CREATE statement, which adds no index for
        // this table.
        val _infoOfflineVideos: TableInfo = TableInfo("offline_videos", _columnsOfflineVideos, _foreignKeysOfflineVideos, _indicesOfflineVideos)
        val _existingOfflineVideos: TableInfo = read(connection, "offline_videos")
        if (!_infoOfflineVideos.equals(_existingOfflineVideos)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |offline_videos(com.obbetra.hisnkids.kids.model.OfflineVideo).
              | Expected:
              |""".trimMargin() + _infoOfflineVideos + """
              |
              | Found:
              |""".trimMargin() + _existingOfflineVideos)
        }
        // Expected shape of followed_channels, the last table checked.
        val _columnsFollowedChannels: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFollowedChannels.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFollowedChannels.put("childProfileId", TableInfo.Column("childProfileId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFollowedChannels.put("channelId", TableInfo.Column("channelId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFollowedChannels.put("channelName", TableInfo.Column("channelName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFollowedChannels.put("avatarUrl", TableInfo.Column("avatarUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFollowedChannels.put("followedAt", TableInfo.Column("followedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFollowedChannels: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFollowedChannels: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFollowedChannels.add(TableInfo.Index("index_followed_channels_childProfileId", false, listOf("childProfileId"), listOf("ASC")))
        // The unique pair uses childProfileId then channelId, matching CREATE UNIQUE INDEX above.
        _indicesFollowedChannels.add(TableInfo.Index("index_followed_channels_childProfileId_channelId", true, listOf("childProfileId", "channelId"), listOf("ASC", "ASC")))
        val _infoFollowedChannels: TableInfo = TableInfo("followed_channels", _columnsFollowedChannels, _foreignKeysFollowedChannels, _indicesFollowedChannels)
        val _existingFollowedChannels: TableInfo = read(connection, "followed_channels")
        if (!_infoFollowedChannels.equals(_existingFollowedChannels)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |followed_channels(com.obbetra.hisnkids.kids.model.FollowedChannel).
              | Expected:
              |""".trimMargin() + _infoFollowedChannels + """
              |
              | Found:
              |""".trimMargin() + _existingFollowedChannels)
        }
        // Reached only when all nine tables matched, so the result is valid and carries no
        // message.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Change tracking covers exactly these nine tables. The shadow table map is empty because no FTS
   * tables exist, and the view map is empty because no views exist. A table missing from this list
   * would never notify observers of its changes.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "child_profiles", "parent_settings", "video_decisions", "watch_history", "favorite_videos", "child_review_requests", "channel_rules", "offline_videos", "followed_channels")
  }

  public override fun clearAllTables(): Unit {
    // Deletes the rows of all nine tables and keeps the schema. The false argument says the schema
    // declares no foreign keys, and none of the expected TableInfo sets above contain any, so the
    // clear needs no foreign key handling.
    super.performClear(false, "child_profiles", "parent_settings", "video_decisions", "watch_history", "favorite_videos", "child_review_requests", "channel_rules", "offline_videos", "followed_channels")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports. Room uses this
   * map to check, when the database is built, that those converters were supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ChildProfileDao::class, ChildProfileDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ParentSettingsDao::class, ParentSettingsDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(VideoDecisionDao::class, VideoDecisionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(WatchHistoryDao::class, WatchHistoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FavoriteVideoDao::class, FavoriteVideoDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChildReviewRequestDao::class, ChildReviewRequestDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChannelRuleDao::class, ChannelRuleDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(OfflineVideoDao::class, OfflineVideoDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FollowedChannelDao::class, FollowedChannelDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so the set is always empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so this class contributes no automatic migrations; any step up to
   * version 8 has to come from migrations supplied when the database is built.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the lazily built DAO; every call on the same database gets the same instance.
   */
  public override fun childProfileDao(): ChildProfileDao = _childProfileDao.value

  /**
   * Same single lazily built instance on every call.
   */
  public override fun parentSettingsDao(): ParentSettingsDao = _parentSettingsDao.value

  /**
   * Same single lazily built instance on every call.
   */
  public override fun videoDecisionDao(): VideoDecisionDao = _videoDecisionDao.value

  /**
   * Same single lazily built instance on every call.
   */
  public override fun watchHistoryDao(): WatchHistoryDao = _watchHistoryDao.value

  /**
   * Same single lazily built instance on every call.
   */
  public override fun favoriteVideoDao(): FavoriteVideoDao = _favoriteVideoDao.value

  /**
   * Same single lazily built instance on every call.
   */
  public override fun childReviewRequestDao(): ChildReviewRequestDao = _childReviewRequestDao.value

  /**
   * Same single lazily built instance on every call.
   */
  public override fun channelRuleDao(): ChannelRuleDao = _channelRuleDao.value

  /**
   * Same single lazily built instance on every call.
   */
  public override fun offlineVideoDao(): OfflineVideoDao = _offlineVideoDao.value

  /**
   * Same single lazily built instance on every call; this is the last of the nine DAO accessors.
   */
  public override fun followedChannelDao(): FollowedChannelDao = _followedChannelDao.value
}
