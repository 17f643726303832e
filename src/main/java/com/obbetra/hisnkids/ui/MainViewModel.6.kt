package com.obbetra.hisnkids.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obbetra.hisnkids.extractor.model.VideoSummary
import com.obbetra.hisnkids.kids.model.AgeGroup
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.kids.policy.ContentSafetyClassifier
import com.obbetra.hisnkids.kids.recommendation.KidsRecommendationEngine
import com.obbetra.hisnkids.util.AppLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

// Home feed: building it batch by batch and loading it into the screen state.
// Members used here but declared elsewhere in the class:
//   private suspend fun verifyCandidates(videosIn: List<VideoSummary>): List<VideoSummary>
//   private fun queriesFor(level: AgeGroup): List<String>
//   private fun getFallbackSafeSeeds(): List<VideoSummary>
class MainViewModel : ViewModel() {

    private val recommendationEngine = KidsRecommendationEngine(watchHistory = playbackManager.watchHistory)

    private val activeProfile: StateFlow<ChildProfile?> =
        profileRepository.activeProfile.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val _homeVideos = MutableStateFlow<List<VideoSummary>>(emptyList())

    private val _isLoadingHome = MutableStateFlow(false)

    private val _isLoadingMore = MutableStateFlow(false)

    private val _homeErrorMessage = MutableStateFlow<String?>(null)

    // Query rotation state for the home feed.
    private var feedQueries: List<String> = emptyList()
    private var feedQueryIndex = 0
    private var feedCycle = 0
    private var homeJob: Job? = null
    private var moreJob: Job? = null

    // Ids of videos already added to the current feed.
    private val feedSeen = HashSet<String>()

    /**
    * Searches the next [queryCount] feed queries in parallel and returns their
    * interleaved, de-duplicated, filtered and verified results.
    */
    private suspend fun fetchFeedBatch(
        profile: ChildProfile?,
        queryCount: Int
    ): List<VideoSummary> {
        val level = profile?.ageGroup ?: AgeGroup.AGE_6_8
        // Wraps before slicing, so a call right after the last query starts the next cycle instead
        // of returning empty. An empty query list still yields an empty batch.
        if (feedQueryIndex >= feedQueries.size) {
            feedQueryIndex = 0
            feedCycle++ // all queries used -> next cycle with another suffix
        }
        val queryBatch = feedQueries.drop(feedQueryIndex).take(queryCount)
        feedQueryIndex += queryBatch.size
        if (queryBatch.isEmpty()) return emptyList()
        // Append a different suffix per cycle so repeated queries return other results.
        val angles = listOf("", " كرتون", " ممتع", " تعليمي", " جديد", " براعم")
        // Cycle 0 uses the empty suffix, so the first pass sends the plain queries.
        val angle = angles[feedCycle % angles.size]
        val angled = queryBatch.map { q ->
            if (angle.isNotEmpty() && !q.contains(angle.trim())) "$q$angle" else q
        }
        AppLog.d("HisnHome", "batch queries (cycle ${feedCycle}): $angled")
        // 1) Parallel searches. 2) Round-robin interleave so the batch isn't
        // one query's results. 3) Policy filter -> ranking -> verification.
        val batches = coroutineScope {
            angled.map { q ->
                async { runCatching { videoRepository.searchVideos(q).items }.getOrElse { emptyList() } }
            }.awaitAll()
        }
        val interleaved = buildList {
            val depth = batches.maxOfOrNull { it.size } ?: 0
            // Index i runs over every batch before i+1. Example: result lists of sizes 3, 1, 2
            // give A0 B0 C0 A1 C1 A2.
            for (i in 0 until depth) for (b in batches) b.getOrNull(i)?.let(::add)
        }
        // De-duplicate against ids already in this feed, then run the gates.
        val fresh = interleaved.filter { feedSeen.add(it.id) }
        val safe = fresh.filter {
            ContentSafetyClassifier.previewAllowed(level, it.title, it.channelName, it.channelId)
        }
        val ranked = recommendationEngine.filterAndScoreCandidates(safe, profile)
            .map { it.video.id }.toSet()
        // Filtering safe by id keeps the interleaved order instead of the engine's order. The
        // engine's scores only decide membership.
        val rankedVideos = safe.filter { it.id in ranked }
        return verifyCandidates(rankedVideos)
    }

    fun loadHomeFeed(profile: ChildProfile? = activeProfile.value) {
        AppLog.d("HisnHome", "loadHomeFeed called, profile=${profile?.name}, level=${profile?.ageGroup}")
        // Cancelling both jobs stops an older load or load-more from writing into the feed state
        // that is reset below.
        homeJob?.cancel()
        moreJob?.cancel()
        homeJob = viewModelScope.launch {
            _isLoadingHome.value = true
            _isLoadingMore.value = false
            _homeErrorMessage.value = null
            val level = profile?.ageGroup ?: AgeGroup.AGE_6_8
            // The query list, index, cycle and seen set are reset together, so a new load never
            // skips queries or de-duplicates against an older feed.
            feedQueries = queriesFor(level)
            feedQueryIndex = 0
            feedCycle = 0
            feedSeen.clear()
            _homeVideos.value = emptyList()
            try {
                val collected = mutableListOf<VideoSummary>()
                // Fetch batches of 3 queries until 12 videos are collected or 6 batches ran.
                var scanned = 0
                // At most 6 batches of 3 queries, so at most 18 searches, even if every result is
                // rejected.
                while (collected.size < 12 && scanned < 6) {
                    collected.addAll(fetchFeedBatch(profile, 3))
                    scanned++
                    _homeVideos.value = collected.toList() // stream into the UI
                }
                if (collected.isEmpty()) {
                    // Nothing passed the filters: show the built-in safe seeds instead.
                    AppLog.w("HisnHome", "Nothing accepted - using fallback seeds")
                    _homeVideos.value = getFallbackSafeSeeds()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                AppLog.e("HisnHome", "loadHomeFeed hard failure: ${t.message}", t)
                _homeErrorMessage.value = "تعذر تحميل المقاطع"
                // Keep something on screen if nothing was loaded before the failure.
                if (_homeVideos.value.isEmpty()) {
                    _homeVideos.value = getFallbackSafeSeeds()
                }
            } finally {
                _isLoadingHome.value = false
                AppLog.d("HisnHome", "loadHomeFeed done: ${_homeVideos.value.size} videos")
            }
        }
    }

}
