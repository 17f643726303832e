package com.obbetra.hisnkids.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obbetra.hisnkids.extractor.model.StreamDetails
import com.obbetra.hisnkids.extractor.model.VideoSummary
import com.obbetra.hisnkids.kids.manager.KidsModeManager
import com.obbetra.hisnkids.kids.model.WatchHistoryEntry
import com.obbetra.hisnkids.kids.policy.ContentEvaluation
import com.obbetra.hisnkids.kids.policy.PolicyDecision
import com.obbetra.hisnkids.kids.policy.PolicyReason
import com.obbetra.hisnkids.kids.policy.TocaBocaFilter
import com.obbetra.hisnkids.playback.OfflineVideoManager
import com.obbetra.hisnkids.util.AppLog
import com.obbetra.hisnkids.util.YouTubeUrlParser
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class MainViewModel(application: Application) : ViewModel() {

    var firebaseRepository = FirebaseRepository()
    val modeManager = KidsModeManager(application, firebaseRepository)

    var extractorEngine = modeManager.extractorEngine
    var streamExtractor = modeManager.streamExtractor

    val _currentScreen = MutableStateFlow<CurrentScreen>(CurrentScreen.ProfileSelection)
    private val _homeVideos = MutableStateFlow<List<VideoSummary>>(emptyList())
    private val _selectedStreamDetails = MutableStateFlow<StreamDetails?>(null)
    private val _streamLoadFailed = MutableStateFlow(false)
    private val _streamUnavailable = MutableStateFlow(false)
    private val _streamBlocked = MutableStateFlow(false)
    private var streamJob: Job? = null
    val streamCache = ConcurrentHashMap<String, Pair<Long, StreamDetails>>()
    val offlineVideoManager = OfflineVideoManager(application, extractorEngine, streamExtractor, firebaseRepository)

    private val _currentEvaluation = MutableStateFlow<ContentEvaluation?>(null)
    private val _isCurrentFavorite = MutableStateFlow(false)

    private var playerReturnScreen: CurrentScreen? = null

    private fun loadStreamDetails(video: VideoSummary) {
        // Cancelling the previous job and clearing every flag first keeps a stale result or error
        // from showing over the new video.
        streamJob?.cancel()
        _selectedStreamDetails.value = null
        _streamLoadFailed.value = false
        _streamUnavailable.value = false
        _streamBlocked.value = false
        streamJob = viewModelScope.launch {
            // A downloaded video plays from local storage: no extraction
            // needed.
            var details = offlineVideoManager.getLocalStreamDetails(video.id)
            // Otherwise fall back to the in-memory stream cache.
            if (details == null) details = cachedStream(video.id)
            if (details != null) AppLog.i("HisnStream", "cache hit for ${video.id}")
            val started = System.currentTimeMillis()
            var unavailable = false
            if (details == null) {
                // Up to three attempts, each capped at 20 s, so a failing load can take about 60 s
                // before the failure flag is set.
                for (attempt in 0 until 3) {
                    // Each attempt is bounded by a timeout.
                    val result = withTimeoutOrNull(20_000) { fetchStreamResult(video) }
                    details = result?.getOrNull()
                    AppLog.i(
                        "HisnStream",
                        "attempt ${attempt + 1} for ${video.id}: " +
                            (if (result == null) "TIMEOUT" else if (details != null) "OK" else "FAILED: ${result?.exceptionOrNull()}") +
                            " (+${System.currentTimeMillis() - started}ms)"
                    )
                    if (details != null) {
                        // Each entry stores the time it was fetched next to the details, so the
                        // age of cached entries is known.
                        streamCache[video.id] = System.currentTimeMillis() to details
                        break
                    }
                    // An unavailable video won't load on retry: drop it from
                    // the home list and stop retrying.
                    if (isUnavailable(result?.exceptionOrNull())) {
                        _homeVideos.value = _homeVideos.value.filterNot { it.id == video.id }
                        unavailable = true
                        break
                    }
                }
            }
            // Still watching this one?
            if ((_currentScreen.value as? CurrentScreen.VideoPlayer)?.video?.id != video.id) {
                return@launch
            }
            // Check the fetched stream against the safety verdict before
            // showing it.
            val verdict = details?.let { verdictFor(video.id, it) }
            // A null verdict counts as allowed, so only an explicit disallow blocks the stream;
            // the wait for URLs is skipped for blocked streams.
            if (details != null && (verdict == null || verdict.allowed)) {
                // Stream URLs may not be live yet; wait until they become
                // available before handing them to the player.
                val waitMs = details.availableAtMs - System.currentTimeMillis()
                if (waitMs > 0L) {
                    AppLog.i("HisnStream", "waiting ${waitMs}ms for stream URLs to become available")
                    delay(waitMs)
                }
            }
            // Blocking replaces the current evaluation so the player screen shows why the stream
            // was refused even though selection had allowed it.
            if (details != null && verdict != null && !verdict.allowed) {
                // Blocked by the safety verdict at play time.
                AppLog.w("HisnSafety", "blocked at play time '${details!!.title.take(40)}': ${verdict.reason}")
                _currentEvaluation.value = ContentEvaluation(
                    PolicyDecision.BLOCK,
                    PolicyReason.TOPIC_BLOCKED,
                    verdict.reason
                )
                _streamBlocked.value = true
            } else if (details != null) {
                _selectedStreamDetails.value = details
            } else {
                // Unavailable videos are reported separately from other
                // load failures.
                if (unavailable) _streamUnavailable.value = true
                else _streamLoadFailed.value = true
            }
        }
    }

    /** Retry loading the stream for the video currently on screen. */
    fun retryStreamLoad() {
        (_currentScreen.value as? CurrentScreen.VideoPlayer)?.video?.let {
            loadStreamDetails(it)
        }
    }

    fun openYouTubeUrl(urlOrText: String) {
        // Text without a recognisable video id is ignored.
        val videoId = YouTubeUrlParser.extractVideoId(urlOrText) ?: return
        // A placeholder summary with an empty channel name and zero duration is shown until the
        // stream details arrive.
        selectVideo(VideoSummary(
            id = videoId,
            title = "جاري تحميل المقطع...",
            channelName = "",
            thumbnailUrl = "https://i.ytimg.com/vi/$videoId/hqdefault.jpg",
            durationSeconds = 0L
        ))
    }

    fun selectVideo(video: VideoSummary) {
        streamJob?.cancel()
        _selectedStreamDetails.value = null // Reset previous stream
        _streamLoadFailed.value = false     // Reset error state
        _streamUnavailable.value = false    // Reset error state
        _streamBlocked.value = false        // Reset error state
        viewModelScope.launch {
            // Downloaded videos skip the full policy evaluation, but Toca
            // Boca videos are still blocked outside parent mode.
            val downloaded = offlineVideoManager.isDownloaded(video.id)
            val profile = activeProfile.value
            val eval = when {
                // The Toca Boca check comes first, so it applies even to downloaded videos;
                // outside parent mode it overrides the downloaded shortcut.
                !modeManager.isParentMode() &&
                    TocaBocaFilter.isBlocked(video.title, channelId = video.channelId) ->
                    ContentEvaluation(
                        PolicyDecision.BLOCK,
                        PolicyReason.TOPIC_BLOCKED,
                        "مقاطع توكا بوكا محظورة في وضع الأطفال"
                    )
                downloaded -> ContentEvaluation(PolicyDecision.ALLOW, PolicyReason.RECOMMENDED_SAFE)
                else -> contentPolicy.evaluateVideo(
                    videoId = video.id,
                    channelId = video.channelId,
                    channelName = video.channelName,
                    title = video.title,
                    durationSeconds = video.durationSeconds
                )
            }
            _currentEvaluation.value = eval
            // Check if current video is favorite
            val pid = profile?.id ?: 0L
            _isCurrentFavorite.value = modeManager.database.favoriteVideoDao().isFavorite(pid, video.id)
            // The return screen is kept only when coming from a channel or the offline library;
            // every other origin returns to the child main screen.
            val screen = (_currentScreen.value as? CurrentScreen.Channel)
                ?: (_currentScreen.value as? CurrentScreen.OfflineLibrary)
                ?: CurrentScreen.ChildMain
            playerReturnScreen = screen
            _currentScreen.value = CurrentScreen.VideoPlayer(video)
            // Streams load and history is recorded only for allowed videos; blocked ones open the
            // player screen with just the evaluation.
            if (eval.decision == PolicyDecision.ALLOW) {
                loadStreamDetails(video)
                // Record watch history, capped at 3 minutes, and refresh
                // usage time.
                modeManager.recordWatchHistory(WatchHistoryEntry(
                    profileId = pid,
                    videoId = video.id,
                    title = video.title,
                    channelName = video.channelName ?: "",
                    channelId = video.channelId ?: "",
                    thumbnailUrl = video.thumbnailUrl ?: "",
                    durationSeconds = minOf(video.durationSeconds, 180L),
                    fullDuration = video.durationSeconds
                ))
                watchTimeManager.refreshUsage(profile)
            }
        }
    }

}
