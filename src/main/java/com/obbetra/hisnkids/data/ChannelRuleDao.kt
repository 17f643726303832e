/*
 * Declares the queries for stored channel rules: an upsert, a lookup by channelId, two Flow
 * streams sorted by channelName, a one-shot list and a delete by channelId.
 */
package com.obbetra.hisnkids.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.obbetra.hisnkids.kids.model.ChannelRule
import com.obbetra.hisnkids.kids.model.ChannelStatus
import kotlinx.coroutines.flow.Flow

@Dao
interface ChannelRuleDao {

    /**
     * REPLACE removes a clashing row and writes the new one instead of failing; the Long is the
     * rowid of the written row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdate(rule: ChannelRule): Long

    /**
     * Returns null when no rule is stored for that channelId.
     */
    @Query("SELECT * FROM channel_rules WHERE channelId = :channelId")
    suspend fun getRuleForChannel(channelId: String): ChannelRule?

    @Query("SELECT * FROM channel_rules WHERE status = :status ORDER BY channelName ASC")
    fun getRulesByStatus(status: ChannelStatus): Flow<List<ChannelRule>>

    @Query("SELECT * FROM channel_rules ORDER BY channelName ASC")
    fun getAllRules(): Flow<List<ChannelRule>>

    @Query("SELECT * FROM channel_rules ORDER BY channelName ASC")
    suspend fun getAllList(): List<ChannelRule>

    @Query("DELETE FROM channel_rules WHERE channelId = :channelId")
    suspend fun deleteRule(channelId: String)
}
