package com.obbetra.hisnkids.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.obbetra.hisnkids.kids.model.WatchHistoryEntry
import kotlinx.coroutines.flow.Flow

/**
 * Each call inserts one row; nothing here updates or deletes entries.
 */
@Dao
interface WatchHistoryDao {
    /**
     * Each view is a new row; the same video may be logged many times.
     */
    @Insert
    suspend fun insert(entry: WatchHistoryEntry): Long

    /**
     * Newest first, for the parent's history list.
     */
    @Query("SELECT * FROM watch_history WHERE childProfileId = :childId ORDER BY timestamp DESC")
    fun getHistoryForChild(childId: Long): Flow<List<WatchHistoryEntry>>

    /**
     * DISTINCT lists each video once however often it was watched; no ORDER BY, so the order is
     * not fixed.
     */
    @Query("SELECT DISTINCT videoId FROM watch_history WHERE childProfileId = :childId")
    fun getWatchedVideoIdsFlow(childId: Long): Flow<List<String>>

    /**
     * Every child's newest entries, at most limit rows.
     */
    @Query("SELECT * FROM watch_history ORDER BY timestamp DESC LIMIT :limit")
    suspend fun getAllRecent(limit: Int): List<WatchHistoryEntry>
}
