/*
 * Declares the Room operations on parent_settings: three writes with different conflict handling,
 * plus a one-shot read and an observable read of one row by id.
 */
package com.obbetra.hisnkids.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert
import com.obbetra.hisnkids.kids.model.ParentSettings
import kotlinx.coroutines.flow.Flow

/**
 * The settings are one row; the id defaults to ParentSettings.SINGLETON_ID, so callers read it
 * with getSettings().
 */
@Dao
interface ParentSettingsDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(settings: ParentSettings)

    @Upsert
    suspend fun upsert(settings: ParentSettings)

    @Update
    suspend fun update(settings: ParentSettings)

    @Query("SELECT * FROM parent_settings WHERE id = :id LIMIT 1")
    fun getSettingsFlow(id: Long = ParentSettings.SINGLETON_ID): Flow<ParentSettings?>

    @Query("SELECT * FROM parent_settings WHERE id = :id LIMIT 1")
    suspend fun getSettings(id: Long = ParentSettings.SINGLETON_ID): ParentSettings?
}
