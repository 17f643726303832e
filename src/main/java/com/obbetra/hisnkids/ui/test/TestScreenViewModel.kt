/*
 * Drives a test screen that extracts stream details from a typed URL, checks them against the kids
 * content policy and controls playback. The screen's own fields live in one state flow, and each
 * change replaces it with an updated copy. Mode, profile and playback state are passed through
 * from the mode manager and playback repository. playVideo does nothing until an extraction has
 * succeeded, and onCleared releases the playback controller.
 */
package com.obbetra.hisnkids.ui.test

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obbetra.hisnkids.audio.AudioProcessingMode
import com.obbetra.hisnkids.extractor.VideoPlatformRepository
import com.obbetra.hisnkids.kids.manager.KidsModeManager
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.kids.model.KidsMode
import com.obbetra.hisnkids.kids.policy.KidsContentPolicy
import com.obbetra.hisnkids.playback.PlaybackController
import com.obbetra.hisnkids.playback.PlaybackRepository
import com.obbetra.hisnkids.playback.PlaybackState
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TestScreenViewModel(
    private val videoRepository: VideoPlatformRepository,
    val modeManager: KidsModeManager,
    private val contentPolicy: KidsContentPolicy,
    private val playbackController: PlaybackController,
    playbackRepository: PlaybackRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(TestUiState())
    val uiState: StateFlow<TestUiState> = _uiState.asStateFlow()

    /**
     * These flows come straight from the manager and repository and are not copied into the screen
     * state.
     */
    val currentMode: StateFlow<KidsMode> = modeManager.currentMode
    val activeProfile: StateFlow<ChildProfile?> = modeManager.activeProfile
    val playbackState: StateFlow<PlaybackState> = playbackRepository.playbackState

    fun onUrlChange(newUrl: String) {
        _uiState.value = _uiState.value.copy(urlInput = newUrl)
    }

    fun extractVideo() {
        // Trimming makes a whitespace-only input count as blank, so the method returns without
        // changing state.
        val url = _uiState.value.urlInput.trim()
        if (url.isBlank()) return

        // Clearing the old details, evaluation and error before the launch means stale results are
        // not shown while the new fetch runs.
        _uiState.value = _uiState.value.copy(
            isExtracting = true,
            extractedDetails = null,
            policyEvaluation = null,
            extractionError = null
        )

        viewModelScope.launch {
            // Fetch details
            val streamResult = videoRepository.getStreamInfo(url)

            // Details are evaluated as soon as they arrive and set with their evaluation in one
            // copy; on failure, extractedDetails stays null from the reset above, so playVideo
            // then returns early, and a fixed message is used when the error has no localized
            // message.
            streamResult.onSuccess { details ->
                // Run immediate policy evaluation
                val eval = contentPolicy.evaluateVideo(
                    videoId = details.videoId,
                    channelId = details.channelId,
                    title = details.title,
                    durationSeconds = details.durationSeconds,
                    isLive = details.isLive,
                    isShort = details.isShort
                )
                _uiState.value = _uiState.value.copy(
                    isExtracting = false,
                    extractedDetails = details,
                    policyEvaluation = eval,
                    extractionError = null
                )
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(
                    isExtracting = false,
                    extractionError = error.localizedMessage ?: "فشل في استخراج بيانات الفيديو"
                )
            }
        }
    }

    fun playVideo() {
        // Returns quietly if no extraction has succeeded yet.
        val details = _uiState.value.extractedDetails ?: return
        Log.i("TestScreenViewModel", "playVideo invoked for: ${details.title}")
        playbackController.playStream(details)
    }

    fun togglePlayPause() {
        playbackController.togglePlayPause()
    }

    fun seekTo(positionMs: Long) {
        playbackController.seekTo(positionMs)
    }

    fun setAudioMode(mode: AudioProcessingMode) {
        // The controller reports whether it accepted the mode, and the status message is chosen
        // from that result.
        val accepted = playbackController.setAudioMode(mode)
        _uiState.value = _uiState.value.copy(
            audioStatusMessage = if (accepted) "تم تفعيل نمط: $mode" else "النمط $mode غير جاهز حالياً"
        )
    }

    fun setSimulatedDelay(delayMs: Long) {
        playbackController.setSimulatedDelay(delayMs)
    }

    /**
     * From child mode this asks the manager to enter parent mode with the given PIN, which may be
     * null; from any other mode it returns to child mode without a PIN.
     */
    fun toggleMode(pinInput: String? = null) {
        if (modeManager.isChildMode()) {
            modeManager.enterParentMode(pinInput)
        } else {
            modeManager.exitToChildMode()
        }
    }

    override fun onCleared() {
        super.onCleared()
        playbackController.release()
    }
}
