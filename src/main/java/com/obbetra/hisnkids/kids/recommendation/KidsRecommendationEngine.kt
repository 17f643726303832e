/*
 * Turns candidate videos into a ranked list and then into capped home-screen sections.
 * filterAndScoreCandidates drops whatever the content policy does not allow or the child disliked,
 * scores the rest from profile and history signals, and sorts by score. buildHomeSections fills
 * sections in the order it receives videos, so it expects that sorted list with the best first.
 */
package com.obbetra.hisnkids.kids.recommendation

import com.obbetra.hisnkids.extractor.model.VideoSummary
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.kids.policy.KidsContentPolicy
import com.obbetra.hisnkids.kids.policy.PolicyDecision

class KidsRecommendationEngine(
    private val contentPolicy: KidsContentPolicy
) {
    fun filterAndScoreCandidates(
        candidates: List<VideoSummary>,
        profile: ChildProfile?,
        likedVideoIds: Set<String> = emptySet(),
        dislikedVideoIds: Set<String> = emptySet(),
        watchedVideoIds: Set<String> = emptySet(),
        favoriteVideoIds: Set<String> = emptySet()
    ): List<ScoredVideo> {
        val results = mutableListOf<ScoredVideo>()
        for (video in candidates) {
            // Apply blocking policy
            val evaluation = contentPolicy.evaluateVideo(
                videoId = video.id,
                channelId = video.channelId,
                channelName = video.channelName,
                title = video.title,
                durationSeconds = video.durationSeconds
            )

            // Disliked videos are filtered out completely
            if (evaluation.decision != PolicyDecision.ALLOW || dislikedVideoIds.contains(video.id)) {
                continue
            }

            // Compute relevance score
            var score = 100
            var matchedTopic: String? = null

            // Preferred channel bonus
            if (profile != null && video.channelId != null) {
                if (profile.allowedChannels.contains(video.channelId)) {
                    score += 50
                }
            }

            // Topic match inside titles
            if (profile != null) {
                val titleLower = video.title.lowercase()
                // Each matching interest adds 35, so two matches add 70, and matchedTopic keeps
                // the first match in profile order. Example: allowed channel, one interest,
                // already watched gives 100 + 50 + 35 - 30 = 155.
                for (interest in profile.interests) {
                    if (titleLower.contains(interest.lowercase())) {
                        score += 35
                        if (matchedTopic == null) matchedTopic = interest
                    }
                }

                // Boost liked or favorite, downgrade already watched
                if (likedVideoIds.contains(video.id)) {
                    score += 40
                }
                if (favoriteVideoIds.contains(video.id)) {
                    score += 50
                }
                if (watchedVideoIds.contains(video.id)) {
                    score -= 30
                }
            }

            results.add(ScoredVideo(video, score, matchedTopic))
        }

        // Sort candidates by score descending
        return results.sortedByDescending { it.score }
    }

    fun buildHomeSections(
        scoredVideos: List<ScoredVideo>,
        profile: ChildProfile?
    ): Map<String, List<VideoSummary>> {
        // mutableMapOf keeps insertion order and filterValues preserves it, so sections come out
        // in the order their keys are created below.
        val sections = mutableMapOf<String, MutableList<VideoSummary>>()
        
        val matchSection = sections.getOrPut("مقاطع تناسبك") { mutableListOf() }
        val newChannelsSection = sections.getOrPut("جديد من قنواتك") { mutableListOf() }
        val storiesSection = sections.getOrPut("قصص وحكايات") { mutableListOf() }
        val quranSection = sections.getOrPut("القرآن الكريم") { mutableListOf() }
        
        // Without a profile or interests a fixed default subject is used; that same word names the
        // section and is the substring searched in titles.
        val interest = profile?.interests?.firstOrNull() ?: "العلوم"
        val topicMatchSectionName = "لأنك تحب " + interest
        val topicMatchSection = sections.getOrPut(topicMatchSectionName) { mutableListOf() }

        for (scored in scoredVideos) {
            val video = scored.video
            val titleLower = video.title.lowercase()

            // Categorize items into sections
            if (matchSection.size < 10) {
                matchSection.add(video)
            }
            if (profile != null && video.channelId != null && profile.allowedChannels.contains(video.channelId)) {
                if (newChannelsSection.size < 10) {
                    newChannelsSection.add(video)
                }
            }
            // Keywords are raw substrings of the lowercased title with no Arabic normalization, so
            // a spelling variant such as ه in place of ة does not match.
            if (titleLower.contains("قرآن") || titleLower.contains("سورة") || titleLower.contains("تلاوة") || titleLower.contains("آية")) {
                if (quranSection.size < 10) {
                    quranSection.add(video)
                }
            }
            if (titleLower.contains("قصة") || titleLower.contains("حكاية") || titleLower.contains("قصص") || titleLower.contains("أصحاب")) {
                if (storiesSection.size < 10) {
                    storiesSection.add(video)
                }
            }
            if (titleLower.contains(interest.lowercase())) {
                if (topicMatchSection.size < 10) {
                    topicMatchSection.add(video)
                }
            }
        }

        // Empty sections are dropped, so a missing key means no video qualified.
        return sections.filterValues { it.isNotEmpty() }
    }
}
