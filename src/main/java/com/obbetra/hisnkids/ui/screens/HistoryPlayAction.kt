/*
 * Builds a VideoSummary from a watch-history entry and hands it to the play callback when invoked.
 * Id, title, channel and duration come from the entry, and the URL is a watch link built from
 * videoId.
 */
package com.obbetra.hisnkids.ui.screens

import com.obbetra.hisnkids.extractor.model.VideoSummary
import com.obbetra.hisnkids.kids.model.WatchHistoryEntry

internal class HistoryPlayAction(
  private val item: WatchHistoryEntry,
  private val onPlayVideo:
          Function1<VideoSummary, Unit>
) : Function0<Unit> {
    override fun invoke() {
        onPlayVideo(
            VideoSummary(
                id = item.videoId,
                title = item.videoTitle,
                channelId = item.channelId,
                channelName = item.channelName,
                durationSeconds = item.totalDurationSeconds,
                url = "https://www.youtube.com/watch?v=" + item.videoId))
    }
}
