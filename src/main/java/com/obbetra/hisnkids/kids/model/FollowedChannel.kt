package com.obbetra.hisnkids.kids.model

import kotlinx.serialization.Serializable

/**
 * A channel followed by a child profile.
 */
@Serializable
data class FollowedChannel(
    val id: Long = 0,
    val childProfileId: Long,
    val channelId: String,
    val channelName: String,
    val avatarUrl: String = "",
    val followedAt: Long = System.currentTimeMillis(),
)
