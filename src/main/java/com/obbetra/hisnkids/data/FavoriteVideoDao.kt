/*
 * Declares Room queries for the favorite_videos table, with each row keyed by a child profile id
 * and a video id. It covers adding and removing favourites, checking one, and listing them per
 * child or for all children.
 */
package com.obbetra.hisnkids.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.obbetra.hisnkids.kids.model.FavoriteVideo

import kotlinx.coroutines.flow.Flow

@Dao
interface FavoriteVideoDao {
    /**
     * With IGNORE, a conflicting row is skipped and Room returns -1 instead of a new row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(fav: FavoriteVideo): Long

    @Query("DELETE FROM favorite_videos WHERE childProfileId = :childId AND videoId = :videoId")
    suspend fun delete(childId: Long, videoId: String)

    @Query("SELECT * FROM favorite_videos WHERE childProfileId = :childId ORDER BY addedAt DESC")
    fun getFavoritesForChild(childId: Long): Flow<List<FavoriteVideo>>

    /**
     * EXISTS yields 0 or 1, which Room maps to false or true.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM favorite_videos WHERE childProfileId = :childId AND videoId = :videoId)")
    suspend fun isFavorite(childId: Long, videoId: String): Boolean

    @Query("SELECT videoId FROM favorite_videos WHERE childProfileId = :childId")
    suspend fun getFavoriteVideoIds(childId: Long): List<String>

    @Query("SELECT * FROM favorite_videos")
    suspend fun getAll(): List<FavoriteVideo>
}
