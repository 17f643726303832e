/*
 * Records one channel's serializable rule with its review status and optional note.
 */
package com.obbetra.hisnkids.kids.model

import kotlinx.serialization.Serializable

/**
 * Unset fields default to no thumbnail, NEEDS_REVIEW, no note and construction time in epoch
 * milliseconds.
 */
@Serializable
data class ChannelRule(
    val channelId: String,
    val channelName: String,
    val thumbnailUrl: String = "",
    val status: ChannelStatus = ChannelStatus.NEEDS_REVIEW,
    val note: String? = null,
    val updatedAt: Long = System.currentTimeMillis()
)
