package com.obbetra.hisnkids.extractor

import com.obbetra.hisnkids.extractor.model.VideoSummary
import com.obbetra.hisnkids.util.YouTubeChannelIdentity
import org.schabi.newpipe.extractor.stream.StreamInfoItem

/** A list entry as a card: id from the link, channel id from the uploader's link, no negative duration. */
fun StreamInfoItem.toSummary(): VideoSummary = VideoSummary(
    id = YouTubeDataApi.videoIdOf(url),
    title = name,
    channelId = YouTubeChannelIdentity.channelId(uploaderUrl),
    channelName = uploaderName,
    thumbnailUrl = thumbnails.firstOrNull()?.url,
    durationSeconds = duration.coerceAtLeast(0L),
    url = url,
)
