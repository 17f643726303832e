package com.obbetra.hisnkids.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obbetra.hisnkids.extractor.VideoPlatformRepository
import com.obbetra.hisnkids.extractor.YouTubeDataApi
import com.obbetra.hisnkids.extractor.model.VideoSummary
import com.obbetra.hisnkids.kids.manager.KidsModeManager
import com.obbetra.hisnkids.kids.model.AgeGroup
import com.obbetra.hisnkids.kids.policy.ContentSafetyClassifier
import com.obbetra.hisnkids.util.AppLog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : ViewModel() {

    // --- Feeds ---
    val modeManager = KidsModeManager(application)
    val videoRepository = VideoPlatformRepository()

    private val _currentScreen = MutableStateFlow<CurrentScreen>(CurrentScreen.AgeGate)
    private val _homeVideos = MutableStateFlow<List<VideoSummary>>(emptyList())
    private val _isLoadingHome = MutableStateFlow(false)

    // Active child profile
    val activeProfile = repository.activeProfile

    // --- Pagination state ---
    private val _isLoadingMore = MutableStateFlow(false)

    // --- Channel page list ---
    private val _channelVideos = MutableStateFlow<List<VideoSummary>>(emptyList())
    val channelVideos: StateFlow<List<VideoSummary>> = _channelVideos

    private val _isLoadingChannel = MutableStateFlow(false)
    val isLoadingChannel: StateFlow<Boolean> = _isLoadingChannel

    // Screen shown again when the player closes
    private var playerReturnScreen: CurrentScreen = CurrentScreen.ChildMain

    /** Load the next page of videos and append it to the home feed. */
    fun loadMoreHome() {
        // Skips when either the first load or another page is in flight, so two loops never append
        // to the same list at once.
        if (_isLoadingHome.value || _isLoadingMore.value) return
        val profile = activeProfile.value
        moreJob = viewModelScope.launch {
            _isLoadingMore.value = true
            try {
                var totalAdded = 0
                var attempts = 0
                // Keep paging until enough new videos arrive or the attempts run out
                while (totalAdded < 8 && attempts < 5) {
                    val batch = fetchFeedBatch(profile, queryCount = 2)
                    if (batch.isNotEmpty()) {
                        _homeVideos.value = _homeVideos.value + batch
                        totalAdded += batch.size
                    }
                    attempts++
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine really stops; the catch below would
                // otherwise swallow it.
                throw e
            } catch (e: Throwable) {
                AppLog.w("HisnHome", "loadMore failed: ${e.message}")
            } finally {
                // Runs on success, failure and cancellation, so the flag never stays set and block
                // later calls.
                _isLoadingMore.value = false
            }
        }
    }

    fun closePlayer() {
        _currentScreen.value = playerReturnScreen
    }

    private var moreJob: Job? = null
    private var channelJob: Job? = null

    /**
     * Open a channel page and load its uploads through the kid-safety filters
     * (skipped in parent mode).
     */
    fun openChannel(channelId: String, channelName: String) {
        // The blocked-channel check applies only outside parent mode. A blocked channel sends the
        // child back to the main screen and loads nothing.
        if (!modeManager.isParentMode()) {
            if (ContentSafetyClassifier.isBlockedChannel(channelName, channelId)) {
                _currentScreen.value = CurrentScreen.ChildMain
                return
            }
        }

        // Cancels the previous channel load, so its results cannot overwrite the list for the new
        // channel.
        channelJob?.cancel()
        // Clears the list before switching screens, so the old channel's videos are never shown
        // under the new name.
        _channelVideos.value = emptyList()
        _currentScreen.value = CurrentScreen.Channel(channelId, channelName)
        channelJob = viewModelScope.launch {
            _isLoadingChannel.value = true
            try {
                val profile = activeProfile.value
                // Without a profile, filtering uses the 6 to 8 age group.
                val group = profile?.ageGroup ?: AgeGroup.AGE_6_8
                val isParent = modeManager.isParentMode()

                val channel = videoRepository.getChannelVideos(channelId)
                val videos = channel.getOrNull().orEmpty().map { v ->
                    if (v.channelId == null) v.copy(channelId = channelId, channelName = v.channelName ?: channelName)
                    else v
                }.filter { v ->
                    isParent || ContentSafetyClassifier.previewAllowed(group, v.title, v.channelName, v.channelId)
                }
                // Keep only the uploads the recommendation engine accepts, in channel order
                val acceptedIds = recommendationEngine.filterAndScoreCandidates(videos, profile).map { it.video.id }.toSet()
                // Keeps the channel's order, not the engine's score order, and shows at most 40
                // videos.
                var shown = videos.filter { it.id in acceptedIds }.take(40)
                AppLog.i("HisnChannel", "channel '$channelName': ${videos.size} listed, ${shown.size} after policy")

                // Hard policy: Made-for-Kids can be enforced for safety-sensitive channels.
                if (!isParent) {
                    // Hide age-restricted uploads and, where required, uploads not marked made for kids.
                    val flags = YouTubeDataApi.flagsFor(shown.map { it.id })
                    val requireMfk = modeManager.parentSettings.value.requireMadeForKids
                    // Age-restricted uploads are always hidden. Uploads not marked made for kids
                    // are hidden only when the channel requires it and flags exist for that video;
                    // an upload with no flags passes that check.
                    shown = shown.filter { v ->
                        val f = flags[v.id]
                        val ageRestricted = f?.ageRestricted == true
                        !ageRestricted && !(ContentSafetyClassifier.requiresMadeForKids(v.channelId, requireMfk) && f != null && !f.madeForKids)
                    }
                }

                _channelVideos.value = shown
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                AppLog.w("HisnChannel", "channel load failed: ${e.message}")
                // On failure the page shows an empty list, not partial or stale results.
                _channelVideos.value = emptyList()
            } finally {
                _isLoadingChannel.value = false
            }
        }
    }

}
