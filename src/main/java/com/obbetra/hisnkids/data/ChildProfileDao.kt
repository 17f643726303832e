/*
 * Declares storage for child profiles: inserts, updates, deletes by entity or id, single lookups,
 * a count, and listings ordered by createdAt so the earliest profile comes first.
 */
package com.obbetra.hisnkids.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.obbetra.hisnkids.kids.model.ChildProfile
import kotlinx.coroutines.flow.Flow

@Dao
interface ChildProfileDao {
    /**
     * No conflict strategy is set, so inserting a row that clashes with an existing one fails
     * instead of replacing it.
     */
    @Insert
    suspend fun insert(profile: ChildProfile): Long

    @Update
    suspend fun update(profile: ChildProfile)

    @Delete
    suspend fun delete(profile: ChildProfile)

    @Query("DELETE FROM child_profiles WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("SELECT * FROM child_profiles ORDER BY createdAt ASC")
    fun getAllFlow(): Flow<List<ChildProfile>>

    @Query("SELECT * FROM child_profiles ORDER BY createdAt ASC")
    suspend fun getAll(): List<ChildProfile>

    /**
     * Returns null when no profile has that id.
     */
    @Query("SELECT * FROM child_profiles WHERE id = :id")
    suspend fun getById(id: Long): ChildProfile?

    @Query("SELECT * FROM child_profiles LIMIT 1")
    suspend fun getFirst(): ChildProfile?

    @Query("SELECT COUNT(*) FROM child_profiles")
    suspend fun count(): Long
}
