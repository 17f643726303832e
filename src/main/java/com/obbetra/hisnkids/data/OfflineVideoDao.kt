package com.obbetra.hisnkids.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.obbetra.hisnkids.kids.model.OfflineVideo
import kotlinx.coroutines.flow.Flow

/**
 * Downloaded videos, one row per videoId shared by all profiles.
 */
@Dao
interface OfflineVideoDao {
    /**
     * Downloading a video again replaces its row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(video: OfflineVideo)

    /**
     * Newest download first; emits again whenever offline_videos changes.
     */
    @Query("SELECT * FROM offline_videos ORDER BY downloadedAt DESC")
    fun getAllFlow(): Flow<List<OfflineVideo>>

    /**
     * Null when the video has not been downloaded.
     */
    @Query("SELECT * FROM offline_videos WHERE videoId = :videoId")
    suspend fun getById(videoId: String): OfflineVideo?

    @Query("SELECT EXISTS(SELECT 1 FROM offline_videos WHERE videoId = :videoId)")
    suspend fun isDownloaded(videoId: String): Boolean

    /**
     * Removes only the row; this query does not touch the file at localFilePath. Deleting an
     * absent id changes nothing.
     */
    @Query("DELETE FROM offline_videos WHERE videoId = :videoId")
    suspend fun deleteById(videoId: String)

    /**
     * SUM gives NULL while the table is empty.
     */
    @Query("SELECT SUM(fileSizeBytes) FROM offline_videos")
    fun getTotalSizeFlow(): Flow<Long?>
}
