package com.obbetra.hisnkids.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obbetra.hisnkids.extractor.VideoPlatformRepository
import com.obbetra.hisnkids.extractor.YouTubeDataApi
import com.obbetra.hisnkids.extractor.model.VideoSummary
import com.obbetra.hisnkids.kids.model.AgeGroup
import com.obbetra.hisnkids.kids.policy.ContentSafetyClassifier
import com.obbetra.hisnkids.util.AppLog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel : ViewModel() {

    val videoRepository = VideoPlatformRepository()

    // ── State ─────────────────────────────────────────────────────────────────
    private val _searchResults = MutableStateFlow<List<VideoSummary>>(emptyList())
    private val _isSearching = MutableStateFlow(false)
    private var searchJob: Job? = null

    // ── Actions ───────────────────────────────────────────────────────────────
    fun search(query: String) {
        // Cancel any running search so a slower earlier query cannot overwrite the results of this
        // one.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            _isSearching.value = true
            try {
            val profile = activeProfile.value
            // With no active profile, filtering falls back to the 6–8 age group.
            val ageGroup = profile?.ageGroup ?: AgeGroup.AGE_6_8
            val isParent = modeManager.isParentMode()

            // Check query safety (parent mode bypasses)
            if (!isParent && !ContentSafetyClassifier.isQueryAllowed(ageGroup, query)) {
                AppLog.w("HisnSafety", "search blocked: '$query'")
                _searchResults.value = emptyList()
                // Leaving here still runs the finally block, so the searching flag is reset.
                return@launch
            }

            // Append a kids suffix unless the query already mentions kids (parent mode searches as typed)
            val kidsQuery = if (!isParent && !query.contains("اطفال") && !query.contains("أطفال")
                && !query.contains("kids", ignoreCase = true)
            ) "$query للأطفال" else query

            val result = videoRepository.search(kidsQuery)
            result.onSuccess { raw ->
                // Step 1: safety pre-filter on title and channel (parent mode bypasses)
                val prefilter = raw.filter { video ->
                    isParent || ContentSafetyClassifier.previewAllowed(
                        ageGroup, video.title, video.channelName, video.channelId
                    )
                }
                // Step 2: re-score survivors against the profile
                val scored = recommendationEngine.filterAndScoreCandidates(prefilter, profile)
                val scoredIds = scored.map { it.video.id }.toSet()
                // Keeps the pre-filter order but only ids the engine kept, capped at 30 before the
                // flags lookup.
                val withDuration = prefilter.filter { it.id in scoredIds }.take(30)

                // Step 3: outside parent mode, drop age-restricted videos and, where
                // made-for-kids is required, videos flagged as not made for kids.
                val verified = if (isParent) {
                    withDuration
                } else {
                    // One batched lookup for all candidates; a video missing from the map has null
                    // flags.
                    val flags = YouTubeDataApi.flagsFor(withDuration.map { it.id })
                    val settings = modeManager.parentSettings.value
                    withDuration.filter { video ->
                        val f = flags[video.id]
                        // Only a known age-restricted flag drops a video; null flags let it
                        // through here.
                        if (f?.ageRestricted == true) return@filter false
                        if (ContentSafetyClassifier.requiresMadeForKids(
                                video.channelId, settings.requireMadeForKids
                            ) && f != null && !f.madeForKids) return@filter false
                        true
                    }
                }
                // At most 25 of the 30 candidates are shown.
                _searchResults.value = verified.take(25)
            }.onFailure {
                _searchResults.value = emptyList()
            }
            } catch (e: CancellationException) {
                // Rethrown so a search cancelled by a newer one ends quietly instead of clearing
                // results in the generic handler below.
                throw e
            } catch (e: Throwable) {
                // Any other error leaves an empty list rather than stale results from an earlier
                // query.
                _searchResults.value = emptyList()
            } finally {
                _isSearching.value = false
            }
        }
    }

}
