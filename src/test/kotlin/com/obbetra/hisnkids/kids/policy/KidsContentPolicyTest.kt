/*
 * Checks KidsContentPolicy.evaluateVideo, which gives a decision and a reason for one video,
 * judged against the active child profile and the parent settings. Each test seeds an onboarded
 * manager with a profile, wraps it in a policy and compares the pair that verdict returns. The
 * assertions fix the precedence: parent mode overrides a blocked title, block rules override allow
 * lists, and an explicitly allowed video skips the duration limit.
 */
package com.obbetra.hisnkids.kids.policy

import android.app.Application
import com.obbetra.hisnkids.kids.manager.onboardedKidsModeManager
import com.obbetra.hisnkids.kids.model.AgeGroup
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.kids.model.SearchMode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KidsContentPolicyTest {

    /**
     * Each call builds a new onboarded manager with the given child active, so policies in one
     * test share no state.
     */
    private fun policyFor(child: ChildProfile) = KidsContentPolicy(onboardedKidsModeManager(child))

    /**
     * The defaults describe an ordinary video: a neutral title, no channel id, zero duration and
     * not from search. Tests override one field at a time.
     */
    private fun KidsContentPolicy.verdict(
        videoId: String = "v1", channelId: String? = null, channelName: String? = "Kids Channel",
        title: String = "Learning colors", durationSeconds: Long = 0, isFromSearch: Boolean = false,
    ) = evaluateVideo(videoId, channelId, channelName, title, durationSeconds, isFromSearch = isFromSearch)
        .let { it.decision to it.reason }

    @Test
    fun decidesAllowBlockOrParentReviewForAVideoAndTheActiveProfile() {
        val policy = policyFor(ChildProfile(name = "Sara", allowedChannels = listOf("UC_ok"), searchMode = SearchMode.ALLOWED_CHANNELS_ONLY))
        assertEquals(PolicyDecision.ALLOW to PolicyReason.EXPLICIT_CHANNEL_ALLOWED, policy.verdict(channelId = "UC_ok"))
        assertEquals(PolicyDecision.BLOCK to PolicyReason.TOPIC_BLOCKED, policy.verdict(title = "Toca Boca hair salon"))
        // With search limited to allowed channels, a search hit from an unlisted channel goes to
        // parent review rather than being blocked.
        assertEquals(PolicyDecision.PARENT_REVIEW to PolicyReason.SEARCH_MODE_RESTRICTED, policy.verdict(channelId = "UC_other", isFromSearch = true))
    }

    @Test
    fun parentModeBypassesEveryRule() {
        val manager = onboardedKidsModeManager()
        // The result of enterParentMode is not asserted; the bypass reason is what confirms that
        // parent mode was entered.
        manager.enterParentMode("1234")
        assertEquals(PolicyDecision.ALLOW to PolicyReason.PARENT_MODE_BYPASS, KidsContentPolicy(manager).verdict(title = "Toca Boca"))
    }

    @Test
    fun blockRulesWinOverAllowListsAndAllowListsSkipLaterLimits() {
        val policy = policyFor(ChildProfile(name = "Sara", maximumVideoDurationMinutes = 10,
            allowedVideos = listOf("v1", "v2"), blockedChannels = listOf("UC_bad"), allowedChannels = listOf("UC_ok"), blockedVideos = listOf("v3")))
        // v1 is on the allow list, yet a blocked channel still wins; the second case takes the
        // first id from the classifier's built-in list, which blocks without being in the profile.
        assertEquals(PolicyDecision.BLOCK to PolicyReason.CHANNEL_BLOCKED, policy.verdict(videoId = "v1", channelId = "UC_bad"))
        assertEquals(PolicyDecision.BLOCK to PolicyReason.CHANNEL_BLOCKED, policy.verdict(videoId = "v1", channelId = ContentSafetyClassifier.BLOCKED_CHANNEL_IDS.first()))
        assertEquals(PolicyDecision.BLOCK to PolicyReason.VIDEO_BLOCKED, policy.verdict(videoId = "v3", channelId = "UC_ok"))
        // v2 is allowed explicitly, so its 3,600 seconds pass despite the 10-minute maximum.
        assertEquals(PolicyDecision.ALLOW to PolicyReason.EXPLICIT_VIDEO_ALLOWED, policy.verdict(videoId = "v2", durationSeconds = 3_600))
    }

    @Test
    fun classifierAndTocaBocaFilterBlockByChannelAndTitle() {
        val policy = policyFor(ChildProfile(name = "Sara"))
        // A channel name the classifier lists gives CHANNEL_BLOCKED, while the brand filter
        // reports TOPIC_BLOCKED, even when the channel id is a full URL containing the official
        // id.
        assertEquals(PolicyDecision.BLOCK to PolicyReason.CHANNEL_BLOCKED, policy.verdict(channelName = "Vlad and Niki"))
        assertEquals(PolicyDecision.BLOCK to PolicyReason.TOPIC_BLOCKED,
            policy.verdict(channelId = "https://www.youtube.com/channel/${TocaBocaFilter.OFFICIAL_CHANNEL_ID}"))
        // The title here is in Arabic script, and the brand filter must match it too.
        assertEquals(PolicyDecision.BLOCK to PolicyReason.TOPIC_BLOCKED, policy.verdict(title = "لعبة والتوكا بوكا الجديدة"))
        // A listed creator pair written with "&" in the title of an unlisted channel.
        assertEquals(PolicyDecision.BLOCK to PolicyReason.TOPIC_BLOCKED, policy.verdict(title = "Diana & Roma learning colors"))
        // "toca" inside a longer word is not the brand.
        assertEquals(PolicyDecision.ALLOW, policy.verdict(title = "Tocantins river for kids").first)
    }

    @Test
    fun ageDurationAndKeywordLimitsOfTheProfile() {
        val policy = policyFor(ChildProfile(name = "Sara", ageGroup = AgeGroup.AGE_3_5, maximumVideoDurationMinutes = 10, blockedKeywords = listOf("Dragon")))
        // For the 3–5 age group a scary title is refused as an age mismatch, while the same title
        // passes for 9–12 below.
        assertEquals(PolicyDecision.BLOCK to PolicyReason.AGE_MISMATCH, policy.verdict(title = "A scary night"))
        // The maximum is 10 minutes, or 600 seconds: 601 blocks and exactly 600 passes.
        assertEquals(PolicyDecision.BLOCK to PolicyReason.DURATION_EXCEEDED, policy.verdict(durationSeconds = 601))
        assertEquals(PolicyDecision.ALLOW, policy.verdict(durationSeconds = 600).first)
        // Blocked keywords match without regard to case: Dragon in the profile catches DRAGON in
        // the title.
        assertEquals(PolicyDecision.BLOCK to PolicyReason.TOPIC_BLOCKED, policy.verdict(title = "The little DRAGON song"))
        assertEquals(PolicyDecision.ALLOW, policyFor(ChildProfile(name = "Omar", ageGroup = AgeGroup.AGE_9_12)).verdict(title = "A scary night").first)
    }

    @Test
    fun searchAndUnknownChannelRules() {
        val manager = onboardedKidsModeManager(ChildProfile(name = "Sara", searchEnabled = false))
        val policy = KidsContentPolicy(manager)
        assertEquals(PolicyDecision.BLOCK to PolicyReason.SEARCH_DISABLED, policy.verdict(isFromSearch = true))
        // By default an unknown channel is allowed, with the reason RECOMMENDED_SAFE.
        assertEquals(PolicyDecision.ALLOW to PolicyReason.RECOMMENDED_SAFE, policy.verdict(channelId = "UC_new"))

        // The policy was built before this change, so it must read the settings at evaluation time
        // for the next verdict to differ.
        runBlocking { manager.updateParentSettings { copy(allowUnknownChannels = false) } }
        assertEquals(PolicyDecision.PARENT_REVIEW to PolicyReason.UNKNOWN_CHANNEL, policy.verdict(channelId = "UC_new"))
        // For this video id the verdict stays ALLOW even though its channel is unknown and unknown
        // channels are turned off.
        assertEquals(PolicyDecision.ALLOW to PolicyReason.RECOMMENDED_SAFE, policy.verdict(videoId = "SMDEeb5qhBc", channelId = "UC_new"))
    }
}
