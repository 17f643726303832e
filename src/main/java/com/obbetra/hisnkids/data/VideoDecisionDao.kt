/*
 * Declares the queries on the video_decisions table, where each row records a decision about one
 * video for one child profile. Rows are found by the pair of videoId and childProfileId, or by
 * decision type. The suspend methods return a single result, while the Flow variant emits again
 * whenever the table changes.
 */
package com.obbetra.hisnkids.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.obbetra.hisnkids.kids.model.DecisionType
import com.obbetra.hisnkids.kids.model.VideoDecision
import kotlinx.coroutines.flow.Flow

@Dao
interface VideoDecisionDao {

    /**
     * The returned Long is the row id of the inserted row. REPLACE overwrites a row that conflicts
     * on a unique key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(decision: VideoDecision): Long

    @Delete
    suspend fun delete(decision: VideoDecision)

    /**
     * Deletes every row that matches both the video and the profile.
     */
    @Query("DELETE FROM video_decisions WHERE videoId = :videoId AND childProfileId = :childProfileId")
    suspend fun deleteByVideoAndProfile(videoId: String, childProfileId: Long)

    /**
     * LIMIT 1 returns at most one decision for the pair, or null when none exists.
     */
    @Query("SELECT * FROM video_decisions WHERE videoId = :videoId AND childProfileId = :childProfileId LIMIT 1")
    suspend fun getDecision(videoId: String, childProfileId: Long): VideoDecision?

    @Query("""
        SELECT * FROM video_decisions 
        WHERE childProfileId = :childProfileId AND decision = :decision
        ORDER BY timestamp DESC
    """)
    /**
     * Results come newest first, ordered by timestamp.
     */
    suspend fun getDecisionsByType(childProfileId: Long, decision: DecisionType): List<VideoDecision>

    @Query("""
        SELECT * FROM video_decisions 
        WHERE childProfileId = :childProfileId AND decision = :decision
        ORDER BY timestamp DESC
    """)
    /**
     * Same query as getDecisionsByType, observed as a Flow so the list is emitted again after
     * changes.
     */
    fun getDecisionsByTypeFlow(childProfileId: Long, decision: DecisionType): Flow<List<VideoDecision>>

    /**
     * Get all videos that any profile has allowed
     */
    @Query("SELECT * FROM video_decisions WHERE decision = 'ALLOW'")
    suspend fun getAllAllowed(): List<VideoDecision>

    /**
     * Get all videos that any profile has blocked
     */
    @Query("SELECT * FROM video_decisions WHERE decision = 'BLOCK'")
    suspend fun getAllBlocked(): List<VideoDecision>
}
