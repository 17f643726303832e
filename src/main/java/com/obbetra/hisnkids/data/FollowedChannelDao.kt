/*
 * Declares the Room operations on followed_channels. Every query except getAll is scoped to one
 * child, the two Flow methods re-emit after changes to the table, and the suspend methods run once
 * per call.
 */
package com.obbetra.hisnkids.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.obbetra.hisnkids.kids.model.FollowedChannel
import kotlinx.coroutines.flow.Flow

@Dao
interface FollowedChannelDao {
    /**
     * IGNORE keeps the first follow of a channel by a child; following again returns -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun follow(channel: FollowedChannel): Long

    /**
     * Removes only this child's follow; other children following the same channel keep their rows.
     */
    @Query("DELETE FROM followed_channels WHERE childProfileId = :childId AND channelId = :channelId")
    suspend fun unfollow(childId: Long, channelId: String)

    @Query("SELECT EXISTS(SELECT 1 FROM followed_channels WHERE childProfileId = :childId AND channelId = :channelId)")
    fun isFollowedFlow(childId: Long, channelId: String): Flow<Boolean>

    @Query("SELECT * FROM followed_channels WHERE childProfileId = :childId ORDER BY followedAt DESC")
    fun getFollowedChannels(childId: Long): Flow<List<FollowedChannel>>

    @Query("SELECT * FROM followed_channels")
    suspend fun getAll(): List<FollowedChannel>
}
