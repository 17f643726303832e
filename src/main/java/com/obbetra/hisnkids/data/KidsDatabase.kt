/*
 * Declares the Room database with nine entity tables at schema version 8 and one abstract accessor
 * per DAO. getInstance builds the database lazily from the file hisn_kids.db and keeps it in a
 * companion field, so later calls return the same object.
 */
package com.obbetra.hisnkids.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.obbetra.hisnkids.kids.model.ChannelRule
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.kids.model.ChildReviewRequest
import com.obbetra.hisnkids.kids.model.FavoriteVideo
import com.obbetra.hisnkids.kids.model.FollowedChannel
import com.obbetra.hisnkids.kids.model.OfflineVideo
import com.obbetra.hisnkids.kids.model.ParentSettings
import com.obbetra.hisnkids.kids.model.VideoDecision
import com.obbetra.hisnkids.kids.model.WatchHistoryEntry

/**
 * The app's Room database; KidsDatabase_Impl is its hand-written implementation, found by Room
 * from this class's name.
 */
@Database(
    entities = [
        ChildProfile::class, ParentSettings::class, VideoDecision::class, WatchHistoryEntry::class,
        FavoriteVideo::class, ChildReviewRequest::class, ChannelRule::class, OfflineVideo::class,
        FollowedChannel::class,
    ],
    version = 8,
    exportSchema = false
)
/**
 * Registered on the database class, so KidsConverters is available to every entity and DAO listed
 * here.
 */
@TypeConverters(KidsConverters::class)
abstract class KidsDatabase : RoomDatabase() {
    abstract fun childProfileDao(): ChildProfileDao
    abstract fun parentSettingsDao(): ParentSettingsDao
    abstract fun videoDecisionDao(): VideoDecisionDao
    abstract fun watchHistoryDao(): WatchHistoryDao
    abstract fun favoriteVideoDao(): FavoriteVideoDao
    abstract fun childReviewRequestDao(): ChildReviewRequestDao
    abstract fun channelRuleDao(): ChannelRuleDao
    abstract fun offlineVideoDao(): OfflineVideoDao
    abstract fun followedChannelDao(): FollowedChannelDao

    companion object {
        /**
         * Volatile makes a write of instance by one thread visible to other threads reading it
         * outside the lock.
         */
        @Volatile
        private var instance: KidsDatabase? = null

        /** One shared database for the whole process (HisnApp and KidsModeManager both ask). */
        fun getInstance(context: Context): KidsDatabase {
            // The second null check inside synchronized stops two threads that both saw null from
            // building two databases.
            return instance ?: synchronized(this) {
                // applicationContext keeps the database from holding an Activity or other
                // short-lived context.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    KidsDatabase::class.java,
                    "hisn_kids.db"
                ).build().also { instance = it }
            }
        }
    }
}
