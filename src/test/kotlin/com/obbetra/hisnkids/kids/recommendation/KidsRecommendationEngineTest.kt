/*
 * Checks that KidsRecommendationEngine drops candidates the policy blocks and orders the rest by a
 * score. The profile lists space and rocket as interests and UC_fav as an allowed channel, and the
 * expected numbers fix each adjustment against a base of 100.
 */
package com.obbetra.hisnkids.kids.recommendation

import android.app.Application
import com.obbetra.hisnkids.extractor.model.VideoSummary
import com.obbetra.hisnkids.kids.manager.onboardedKidsModeManager
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.kids.policy.KidsContentPolicy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KidsRecommendationEngineTest {

    private val plain = VideoSummary("a", "Colors for kids")
    private val topic = VideoSummary("b", "Space rockets")
    private val fromChannel = VideoSummary("c", "Shapes", channelId = "UC_fav")
    private val blocked = VideoSummary("d", "Toca Boca world")

    private fun engineAndProfile(): Pair<KidsRecommendationEngine, ChildProfile> {
        val manager = onboardedKidsModeManager(ChildProfile(name = "Sara", interests = listOf("space", "rocket"), allowedChannels = listOf("UC_fav")))
        return KidsRecommendationEngine(KidsContentPolicy(manager)) to manager.activeProfile.value!!
    }

    @Test
    fun scoringOrdersAllowedCandidates() {
        val (engine, profile) = engineAndProfile()
        val scored = engine.filterAndScoreCandidates(listOf(plain, topic, blocked, fromChannel), profile)
        // Against a's base 100, b scores 170 and c 150, and b's matched topic is reported as
        // space; d never appears because the policy blocks it.
        assertEquals(listOf("b" to 170, "c" to 150, "a" to 100), scored.map { it.video.id to it.score })
        assertEquals("space", scored.first().matchedTopic)
    }

    @Test
    fun likedFavouriteWatchedAndDislikedVideos() {
        val (engine, profile) = engineAndProfile()
        val videos = listOf("l", "f", "w", "x").map { VideoSummary(it, "Colors $it") }
        val scored = engine.filterAndScoreCandidates(videos, profile,
            likedVideoIds = setOf("l"), dislikedVideoIds = setOf("x"), watchedVideoIds = setOf("w", "f"), favoriteVideoIds = setOf("f"))
        // Liked scores 140 and watched 70 against the base 100, a favourite that was also watched
        // ends at 120, and the disliked x is dropped entirely.
        assertEquals(listOf("l" to 140, "f" to 120, "w" to 70), scored.map { it.video.id to it.score })
        // Without a profile there are no boosts, only the policy filter.
        assertEquals(listOf(100, 100), engine.filterAndScoreCandidates(listOf(plain, blocked, topic), null).map { it.score })
    }
}
