package com.obbetra.hisnkids.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obbetra.hisnkids.extractor.model.VideoSummary
import com.obbetra.hisnkids.kids.manager.KidsModeManager
import com.obbetra.hisnkids.kids.model.ChannelStatus
import com.obbetra.hisnkids.kids.model.ChildReviewRequest
import com.obbetra.hisnkids.kids.model.DecisionType
import com.obbetra.hisnkids.kids.policy.ContentEvaluation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(context: android.content.Context) : ViewModel() {
    val modeManager = KidsModeManager(context)

    // UI State
    private val _currentScreen = MutableStateFlow<CurrentScreen>(CurrentScreen.ModeSelector)

    private val _currentEvaluation = MutableStateFlow<ContentEvaluation?>(null)
    private val _isCurrentFavorite = MutableStateFlow(false)

    fun toggleFavorite(video: VideoSummary) {
        viewModelScope.launch {
            // Without an active profile the favourite is stored under profile id 0
            val profileId = activeProfile.value?.id ?: 0L
            val isNowFavorite = modeManager.toggleFavorite(
                profileId,
                video.id,
                video.title,
                video.channelName ?: "",
                video.thumbnailUrl ?: "",
                video.durationSeconds
            )
            // The flag takes the state that the manager returns rather than flipping the old
            // value. Whichever toggle completes last sets it.
            _isCurrentFavorite.value = isNowFavorite
        }
    }

    fun recordFeedback(video: VideoSummary, decision: DecisionType) {
        viewModelScope.launch {
            // This uses the same profile id 0 fallback as toggleFavorite.
            val profileId = activeProfile.value?.id ?: 0L
            modeManager.recordDecision(
                profileId = profileId,
                videoId = video.id,
                decision = decision
            )
        }
    }

    fun submitReviewRequest(video: VideoSummary) {
        viewModelScope.launch {
            // Unlike favourites and feedback, there is no fallback to profile id 0. Without an
            // active profile, no request is sent.
            val profile = activeProfile.value ?: return@launch
            // Missing channel or thumbnail values are sent as empty strings.
            val request = ChildReviewRequest(
                childId = profile.id,
                childName = profile.name,
                videoId = video.id,
                videoTitle = video.title,
                channelName = video.channelName ?: "",
                channelId = video.channelId ?: "",
                thumbnailUrl = video.thumbnailUrl ?: ""
            )
            modeManager.submitReviewRequest(request)
        }
    }

    fun allowVideo(videoId: String) {
        viewModelScope.launch {
            val profile = activeProfile.value ?: return@launch
            // Moving the id into one list and out of the other keeps allowed and blocked disjoint,
            // and distinct() means repeated taps add no duplicates. For example, allowed [a] and
            // blocked [b] become allowed [a, b] and blocked [] after allowVideo("b").
            val updatedProfile = profile.copy(
                allowedVideos = (profile.allowedVideos + videoId).distinct(),
                blockedVideos = profile.blockedVideos - videoId
            )
            modeManager.saveChildProfile(updatedProfile)
            
            // Re-evaluate current video if it matches
            val currentScreen = _currentScreen.value
            if (currentScreen is CurrentScreen.VideoPlayer && currentScreen.video.id == videoId) {
                _currentEvaluation.value = contentPolicy.evaluateVideo(
                    videoId = currentScreen.video.id,
                    channelId = currentScreen.video.channelId,
                    channelName = currentScreen.video.channelName,
                    title = currentScreen.video.title,
                    lengthSeconds = currentScreen.video.durationSeconds
                )
            }
        }
    }

    fun blockVideo(videoId: String) {
        viewModelScope.launch {
            val profile = activeProfile.value ?: return@launch
            // This mirrors allowVideo with the lists swapped, so a video is never left in both
            // lists.
            val updatedProfile = profile.copy(
                blockedVideos = (profile.blockedVideos + videoId).distinct(),
                allowedVideos = profile.allowedVideos - videoId
            )
            modeManager.saveChildProfile(updatedProfile)

            val currentScreen = _currentScreen.value
            if (currentScreen is CurrentScreen.VideoPlayer && currentScreen.video.id == videoId) {
                _currentEvaluation.value = contentPolicy.evaluateVideo(
                    videoId = currentScreen.video.id,
                    channelId = currentScreen.video.channelId,
                    channelName = currentScreen.video.channelName,
                    title = currentScreen.video.title,
                    lengthSeconds = currentScreen.video.durationSeconds
                )
            }
        }
    }

    fun allowChannel(channelId: String, channelName: String) {
        // Channel rules take no profile id, unlike video rules, which are saved on the active
        // child's profile.
        viewModelScope.launch {
            modeManager.setChannelRule(
                channelId = channelId,
                channelName = channelName,
                status = ChannelStatus.ALLOWED
            )
        }
    }

    fun blockChannel(channelId: String, channelName: String) {
        viewModelScope.launch {
            modeManager.setChannelRule(
                channelId = channelId,
                channelName = channelName,
                status = ChannelStatus.BLOCKED
            )
        }
    }
}
