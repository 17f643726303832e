/*
 * Pairs a candidate video with its score and first matching interest.
 */
package com.obbetra.hisnkids.kids.recommendation

import com.obbetra.hisnkids.extractor.model.VideoSummary

data class ScoredVideo(
    val video: VideoSummary,
    val score: Int,
    val matchedTopic: String? = null
)
