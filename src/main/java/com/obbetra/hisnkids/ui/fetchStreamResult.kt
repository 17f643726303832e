package com.obbetra.hisnkids.ui

import com.obbetra.hisnkids.extractor.model.StreamDetails
import com.obbetra.hisnkids.extractor.model.VideoSummary

/** Fetches stream info for a video. */
internal suspend fun MainViewModel.fetchStreamResult(video: VideoSummary): Result<StreamDetails> =
    videoRepository.getStreamInfo(video.id)
