/*
 * Decides whether a video may be shown by running it through an ordered chain of checks and
 * returning the first that fires as a ContentEvaluation. Parent mode bypasses everything.
 * Otherwise, global hard blocks come first, then per-profile blocks, then allow-lists, then age,
 * search, duration and keyword limits, and finally a default set by parent settings. The profile
 * and settings are read from KidsModeManager on every call. The same parent-mode bypass gates
 * search and related videos.
 */
package com.obbetra.hisnkids.kids.policy

import com.obbetra.hisnkids.kids.manager.KidsModeManager
import com.obbetra.hisnkids.kids.model.AgeGroup
import com.obbetra.hisnkids.kids.model.SearchMode

class KidsContentPolicy(private val modeManager: KidsModeManager) {

    /**
     * Order is the policy here: a blocked channel beats an allow-listed video, and an allow-listed
     * video or channel skips the age, search, duration and keyword checks below.
     */
    fun evaluateVideo(
        videoId: String,
        channelId: String?,
        channelName: String? = null,
        title: String? = null,
        durationSeconds: Long = 0,
        isLive: Boolean = false,
        isShort: Boolean = false,
        isFromSearch: Boolean = false
    ): ContentEvaluation {
        if (modeManager.isParentMode()) {
            return ContentEvaluation(PolicyDecision.ALLOW, PolicyReason.PARENT_MODE_BYPASS)
        }

        // 1. Check Toca Boca specific filter (Global hard block)
        if (TocaBocaFilter.isBlocked(title ?: "", channelId = channelId)) {
            return ContentEvaluation(
                PolicyDecision.BLOCK,
                PolicyReason.TOPIC_BLOCKED,
                TocaBocaFilter.MESSAGE
            )
        }

        // settings is used only by the final fallback. profile may be null, and then every profile
        // rule below is skipped.
        val settings = modeManager.parentSettings.value
        val profile = modeManager.activeProfile.value

        // 2. Check Hard Blocks from Global Policy (Explicit channels)
        if (channelId != null && (ContentSafetyClassifier.BLOCKED_CHANNEL_IDS.contains(channelId) || profile?.blockedChannels?.contains(channelId) == true)) {
            return ContentEvaluation(
                PolicyDecision.BLOCK,
                PolicyReason.CHANNEL_BLOCKED,
                "هذه القناة محظورة"
            )
        }

        // 3. Dynamic Keyword / Pattern Safety Filter
        if (ContentSafetyClassifier.isBlockedChannel(channelName, channelId)) {
            return ContentEvaluation(
                PolicyDecision.BLOCK,
                PolicyReason.CHANNEL_BLOCKED,
                "هذه القناة غير مناسبة للأطفال (قناة محظورة)"
            )
        }

        // 3.5 Block specific creator keywords and channel topics
        if (title != null && ContentSafetyClassifier.isBlockedCreator(title, channelId)) {
            return ContentEvaluation(PolicyDecision.BLOCK, PolicyReason.CHANNEL_BLOCKED, "هذا المقطع غير مناسب للأطفال (منشئ محظور)")
        }

        // Title and channel name go through the same classifier separately, so the reason can tell
        // a topic block from a channel block.
        if (title != null && ContentSafetyClassifier.isUnveiledOrInappropriate(title)) {
            return ContentEvaluation(PolicyDecision.BLOCK, PolicyReason.TOPIC_BLOCKED, "محتوى غير مناسب (ظهور نساء غير متحجبات أو محتوى غير لائق)")
        }

        if (channelName != null && ContentSafetyClassifier.isUnveiledOrInappropriate(channelName)) {
            return ContentEvaluation(PolicyDecision.BLOCK, PolicyReason.CHANNEL_BLOCKED, "قناة غير مناسبة للأطفال")
        }

        if (profile?.blockedVideos?.contains(videoId) == true) {
            return ContentEvaluation(PolicyDecision.BLOCK, PolicyReason.VIDEO_BLOCKED, "هذا الفيديو محظور")
        }

        // With no profile this compares null to false, which fails, so live and short videos pass.
        if (isLive && profile?.allowLive == false) {
            return ContentEvaluation(PolicyDecision.BLOCK, PolicyReason.LIVE_DISABLED, "البث المباشر غير مسموح")
        }

        if (isShort && profile?.allowShorts == false) {
            return ContentEvaluation(PolicyDecision.BLOCK, PolicyReason.SHORTS_DISABLED, "المقاطع القصيرة غير مسموحة")
        }

        // 4. Allow-list evaluation (Allowed Videos / Channels)
        if (profile?.allowedVideos?.contains(videoId) == true) {
            return ContentEvaluation(PolicyDecision.ALLOW, PolicyReason.EXPLICIT_VIDEO_ALLOWED)
        }

        if (channelId != null && profile?.allowedChannels?.contains(channelId) == true) {
            return ContentEvaluation(PolicyDecision.ALLOW, PolicyReason.EXPLICIT_CHANNEL_ALLOWED)
        }

        // 5. Age Filter check (Dangerous keywords for young ages)
        if (profile != null) {
            val titleLower = (title ?: "").lowercase()
            // Only the youngest group gets this substring check on the lowercased title. For
            // example, "Scary Stories" becomes "scary stories", which contains "scary" and is
            // blocked.
            if (profile.ageGroup == AgeGroup.AGE_3_5) {
                val dangerousKeywords = listOf("رعب", "مخيف", "مرعب", "horror", "scary", "death", "قتل", "حرب")
                if (dangerousKeywords.any { titleLower.contains(it) }) {
                    return ContentEvaluation(PolicyDecision.BLOCK, PolicyReason.AGE_MISMATCH, "محتوى غير مناسب للعمر")
                }
            }
        }

        // 6. Search Constraints
        if (isFromSearch && profile != null) {
            // Applies only when the caller marks the video as a search result. Without a profile,
            // search results go on to the later checks.
            if (!profile.searchEnabled) {
                return ContentEvaluation(PolicyDecision.BLOCK, PolicyReason.SEARCH_DISABLED, "البحث غير مفعل")
            }
            // In this mode an off-list channel is held for parent review, not blocked.
            if (profile.searchMode == SearchMode.ALLOWED_CHANNELS_ONLY) {
                if (channelId == null || !profile.allowedChannels.contains(channelId)) {
                    return ContentEvaluation(PolicyDecision.PARENT_REVIEW, PolicyReason.SEARCH_MODE_RESTRICTED, "قناة خارج قائمة القنوات المسموحة")
                }
            }
        }

        // 7. Duration Filter
        if (profile != null && durationSeconds > 0) {
            // A 10-minute limit gives 600 seconds, so 601 blocks and 600 passes. A duration of
            // zero or less skips this check.
            val maxSeconds = profile.maximumVideoDurationMinutes * 60L
            if (durationSeconds > maxSeconds) {
                return ContentEvaluation(PolicyDecision.BLOCK, PolicyReason.DURATION_EXCEEDED, "مدة الفيديو تتجاوز الحد المسموح")
            }
        }

        // 8. Blocked Keywords
        if (profile != null && !title.isNullOrBlank()) {
            val titleLower = title.lowercase()
            // The return inside the inlined forEach exits evaluateVideo on the first match and
            // names that keyword in the message. Blank keywords are ignored and matching is
            // case-insensitive.
            profile.blockedKeywords.forEach { keyword ->
                if (keyword.isNotBlank() && titleLower.contains(keyword.lowercase())) {
                    return ContentEvaluation(PolicyDecision.BLOCK, PolicyReason.TOPIC_BLOCKED, "يحتوي على كلمة محظورة ($keyword)")
                }
            }
        }

        // 9. Recommended / Trusted IDs
        val safeIds = setOf("SMDEeb5qhBc", "aqz-KE-bpKQ", "jNQXAC9IVRw")
        // These fixed IDs are allowed only after the profile checks, so a profile block or limit
        // still applies to them.
        if (safeIds.contains(videoId)) {
            return ContentEvaluation(PolicyDecision.ALLOW, PolicyReason.RECOMMENDED_SAFE)
        }

        // Unknown channel default fallback
        if (channelId != null) {
            // With no active profile, any video that has a channel ID is allowed here.
            if (profile == null || profile.allowedChannels.contains(channelId)) {
                return ContentEvaluation(PolicyDecision.ALLOW, PolicyReason.RECOMMENDED_SAFE)
            }
        }

        // Reached only when no earlier rule decided. The parent setting chooses between allowing
        // and parent review.
        if (settings.allowUnknownChannels) {
            return ContentEvaluation(PolicyDecision.ALLOW, PolicyReason.RECOMMENDED_SAFE)
        }

        return ContentEvaluation(PolicyDecision.PARENT_REVIEW, PolicyReason.UNKNOWN_CHANNEL, "قناة تحتاج موافقة ولي الأمر")
    }

    /**
     * Outside parent mode the active profile decides, and no profile means no search.
     */
    fun canSearch(): Boolean {
        if (modeManager.isParentMode()) return true
        return modeManager.activeProfile.value?.searchEnabled ?: false
    }

    fun canShowRelatedVideos(): Boolean {
        if (modeManager.isParentMode()) return true
        return false // related videos are disabled in kids mode
    }
}
