/*
 * Records one video watched by a child profile, with watched and total durations in seconds and a
 * completion flag.
 */
package com.obbetra.hisnkids.kids.model

import kotlinx.serialization.Serializable

/**
 * When a field with a default is absent from decoded input, its default applies, so a missing
 * timestamp becomes the decode time.
 */
@Serializable
data class WatchHistoryEntry(
    val id: Long = 0,
    val childProfileId: Long,
    val videoId: String,
    val videoTitle: String,
    val channelName: String,
    val channelId: String = "",
    val thumbnailUrl: String = "",
    val watchedDurationSeconds: Long,
    val totalDurationSeconds: Long = 0,
    val completed: Boolean = false,
    val timestamp: Long = System.currentTimeMillis()
)
