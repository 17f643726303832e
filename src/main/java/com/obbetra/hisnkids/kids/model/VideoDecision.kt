/*
 * Holds one serializable decision about a video for a child profile, with optional channel and
 * title details.
 */
package com.obbetra.hisnkids.kids.model

import kotlinx.serialization.Serializable

/**
 * When no timestamp is given, it defaults to the creation time in epoch milliseconds; copy() keeps
 * the existing value.
 */
@Serializable
data class VideoDecision(
    val id: Long = 0,
    val videoId: String,
    val childProfileId: Long,
    val decision: DecisionType,
    val channelId: String? = null,
    val videoTitle: String? = null,
    val channelTitle: String? = null,
    val timestamp: Long = System.currentTimeMillis()
)
