package com.obbetra.hisnkids.extractor

import com.obbetra.hisnkids.extractor.model.ChannelDetails
import com.obbetra.hisnkids.extractor.model.StreamDetails
import com.obbetra.hisnkids.extractor.model.VideoSummary

/**
 * Where the app's videos come from: search, a video's streams, a channel's videos page by page,
 * related videos and channel info. Failures come back as failed Results.
 */
interface VideoPlatformRepository {
    suspend fun getStreamInfo(urlOrId: String): Result<StreamDetails>

    suspend fun searchVideos(query: String): Result<List<VideoSummary>>

    /**
     * Also sets the channel that hasChannelVideosNextPage and getChannelVideosNextPage work on.
     */
    suspend fun getChannelVideos(channelUrlOrId: String): Result<List<VideoSummary>>

    /** True while the channel loaded last by [getChannelVideos] has more pages. */
    fun hasChannelVideosNextPage(): Boolean

    /**
     * Continues the channel loaded last by getChannelVideos; the paging state lives here, not with
     * the caller.
     */
    suspend fun getChannelVideosNextPage(): Result<List<VideoSummary>>

    suspend fun getRelatedVideos(videoUrlOrId: String): Result<List<VideoSummary>>

    suspend fun getChannelInfo(channelUrlOrId: String): Result<ChannelDetails>
}
