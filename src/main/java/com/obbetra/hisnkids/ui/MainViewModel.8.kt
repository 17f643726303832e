package com.obbetra.hisnkids.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obbetra.hisnkids.extractor.YouTubeDataApi
import com.obbetra.hisnkids.extractor.model.VideoSummary
import com.obbetra.hisnkids.kids.model.AgeGroup
import com.obbetra.hisnkids.kids.policy.ContentSafetyClassifier
import com.obbetra.hisnkids.util.AppLog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel : ViewModel() {

    // ===== UI State =====
    private val _channelVideos = MutableStateFlow<List<VideoSummary>>(emptyList())

    private val _isLoadingChannel = MutableStateFlow(false)

    /**
     * True while a request for the next page of channel videos is in flight.
     * Separate from [_isLoadingChannel].
     */
    private val _isLoadingMoreChannel = MutableStateFlow(false)
    val isLoadingMoreChannel: StateFlow<Boolean> = _isLoadingMoreChannel.asStateFlow()

    /**
     * Loads the next page of the channel's videos and appends the allowed ones to [_channelVideos].
     * Videos without a channel id are tagged with [channelId] and, if needed, [channelName].
     * Filtering:
     *  - Child profile: preview classification, recommendation scoring, then YouTube flags
     *    (age-restricted and, where required, not made for kids are dropped).
     *  - Parent mode:   recommendation scoring only.
     * No-op while a channel load or another "load more" is in flight, or
     * when there are no more pages.
     */
    fun loadMoreChannelVideos(channelId: String, channelName: String) {
        if (_isLoadingChannel.value) return
        if (_isLoadingMoreChannel.value) return
        if (!videoRepository.hasChannelVideosNextPage()) return

        viewModelScope.launch {
            // Set inside the coroutine, so two calls made before it starts can both pass the guard
            // above.
            _isLoadingMoreChannel.value = true
            try {
                val profile = activeProfile.value
                // With no active profile, filtering uses the 6-8 age group.
                val age = profile?.ageGroup ?: AgeGroup.AGE_6_8
                val parentMode = modeManager.isParentMode()
                // A failed page fetch becomes an empty list, so nothing is appended and no error
                // is logged.
                val result = videoRepository.getChannelVideosNextPage().getOrNull().orEmpty()
                val tagged = result.map { v ->
                    if (v.channelId == null) {
                        // Tags only rows with no channel id; an existing channelName is kept over
                        // the passed one.
                        v.copy(channelId = channelId, channelName = v.channelName ?: channelName)
                    } else v
                }
                val previewFiltered = if (parentMode) tagged else tagged.filter {
                    ContentSafetyClassifier.previewAllowed(
                        age,
                        it.title,
                        channelName = it.channelName,
                        channelId = it.channelId
                    )
                }
                val ranked = recommendationEngine.filterAndScoreCandidates(
                    previewFiltered,
                    profile
                )
                val allowedIds = ranked.map { it.video.id }.toSet()
                // Keeps the preview-filtered order and drops only what scoring rejected; the
                // ranked order is not used for display.
                var allowed = previewFiltered.filter { it.id in allowedIds }

                if (!parentMode) {
                    // YouTube flag lookup runs only for the child profile and only on videos that
                    // already passed preview and scoring.
                    val ytFlags = YouTubeDataApi.flagsFor(allowed.map { it.id })
                    val parentSettings = modeManager.parentSettings.value
                    allowed = allowed.filter { v ->
                        val f = ytFlags[v.id]
                        val blocked = f != null && f.ageRestricted
                        // A video is kept when it has no flags entry; only a known age
                        // restriction, or a known madeForKids=false where the classifier requires
                        // made-for-kids, removes it.
                        !(blocked || (ContentSafetyClassifier.requiresMadeForKids(v.channelId, parentSettings.requireMadeForKids) && f != null && !f.madeForKids))
                    }
                }

                // An empty page leaves the list untouched, so collectors see no new value.
                if (allowed.isNotEmpty()) {
                    // Never null-out _channelVideos here — keep existing rows on screen.
                    _channelVideos.value = _channelVideos.value + allowed
                }
            } catch (t: Throwable) {
                AppLog.w("HisnChannel", "loadMoreChannelVideos failed: ${t.message}")
            } finally {
                // Cleared even on failure, otherwise later "load more" calls would stay blocked.
                _isLoadingMoreChannel.value = false
            }
        }
    }
}
