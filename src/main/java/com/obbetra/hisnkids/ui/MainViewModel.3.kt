package com.obbetra.hisnkids.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.obbetra.hisnkids.backup.CloudBackupManager
import com.obbetra.hisnkids.extractor.VideoFlags
import com.obbetra.hisnkids.extractor.VideoPlatformRepository
import com.obbetra.hisnkids.extractor.YouTubeDataApi
import com.obbetra.hisnkids.extractor.model.StreamDetails
import com.obbetra.hisnkids.extractor.model.VideoSummary
import com.obbetra.hisnkids.kids.manager.KidsModeManager
import com.obbetra.hisnkids.kids.manager.WatchTimeManager
import com.obbetra.hisnkids.kids.model.AgeGroup
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.kids.model.FavoriteVideo
import com.obbetra.hisnkids.kids.model.FollowedChannel
import com.obbetra.hisnkids.kids.policy.ContentEvaluation
import com.obbetra.hisnkids.kids.policy.ContentSafetyClassifier
import com.obbetra.hisnkids.kids.policy.KidsContentPolicy
import com.obbetra.hisnkids.kids.policy.TocaBocaFilter
import com.obbetra.hisnkids.kids.recommendation.KidsRecommendationEngine
import com.obbetra.hisnkids.playback.OfflineVideoManager
import com.obbetra.hisnkids.ui.components.ChildTab
import com.obbetra.hisnkids.updater.AppUpdateManager
import com.obbetra.hisnkids.updater.UpdateInfo
import com.obbetra.hisnkids.util.AppLog

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException

class MainViewModel : ViewModel() {

    lateinit var modeManager: KidsModeManager
        private set
    lateinit var contentPolicy: KidsContentPolicy
        private set
    lateinit var videoRepository: VideoPlatformRepository
        private set
    lateinit var recommendationEngine: KidsRecommendationEngine
        private set
    lateinit var watchTimeManager: WatchTimeManager
        private set
    lateinit var offlineVideoManager: OfflineVideoManager
        private set

    lateinit var cloudBackupManager: CloudBackupManager
        private set

    lateinit var currentScreen: StateFlow<CurrentScreen>
        private set
    lateinit var currentChildTab: StateFlow<ChildTab>
        private set

    lateinit var homeVideos: StateFlow<List<VideoSummary>>
        private set
    lateinit var isLoadingHome: StateFlow<Boolean>
        private set
    lateinit var homeErrorMessage: StateFlow<String?>
        private set

    lateinit var searchResults: StateFlow<List<VideoSummary>>
        private set
    lateinit var isSearching: StateFlow<Boolean>
        private set

    lateinit var selectedStreamDetails: StateFlow<StreamDetails?>
        private set
    lateinit var streamLoadFailed: StateFlow<Boolean>
        private set

    lateinit var streamUnavailable: StateFlow<Boolean>
        private set

    lateinit var streamBlocked: StateFlow<Boolean>
        private set

    // Stream details by video id, with the time they were cached.
    internal val streamCache = ConcurrentHashMap<String, Pair<Long, StreamDetails>>()
    private val STREAM_CACHE_MS: Long

    internal fun cachedStream(id: String): StreamDetails? {
        val e = streamCache[id] ?: return null
        // An entry is served only while younger than STREAM_CACHE_MS; older entries read as
        // missing but stay in the map until overwritten.
        return if (System.currentTimeMillis() - e.first < STREAM_CACHE_MS) e.second else null
    }

    lateinit var currentEvaluation: StateFlow<ContentEvaluation?>
        private set
    lateinit var isCurrentFavorite: StateFlow<Boolean>
        private set

    lateinit var activeProfile: StateFlow<ChildProfile?>
        private set
    lateinit var isOnboardingRequired: StateFlow<Boolean>
        private set

    lateinit var favorites: StateFlow<List<FavoriteVideo>>
        private set
    lateinit var followedChannels: StateFlow<List<FollowedChannel>>
        private set
    lateinit var watchedVideoIds: StateFlow<Set<String>>
        private set

    private lateinit var _updateInfo: MutableStateFlow<UpdateInfo?>

    lateinit var updateInfo: StateFlow<UpdateInfo?>
        private set

    // ***********************************
    // Content safety helpers
    // ***********************************

    /** True when the extractor reports the content as not available. */
    internal fun isUnavailable(t: Throwable): Boolean =
        t is ContentNotAvailableException

    /**
     * Safety verdict for a stream outside parent mode: Toca Boca content, the
     * parent's allowed videos and channels, Shorts and live streams, then the
     * content classifier with the Data API flags.
     */
    private fun verdictFor(fullId: String, d: StreamDetails, flags: VideoFlags? = YouTubeDataApi.cached(fullId)): ContentSafetyClassifier.Verdict {
        val free = ContentSafetyClassifier.Verdict(true)
        // Parent mode returns before every check, including the Toca Boca block.
        if (modeManager.isParentMode()) return free
        // The Toca Boca block comes before the offline and allowed-list exits, so neither can let
        // such content through.
        if (TocaBocaFilter.isBlocked(d.title, d.tags, d.description, d.channelId))
            return ContentSafetyClassifier.Verdict(false, "مقاطع توكا بوكا محظورة في وضع الأطفال")

        // Offline content is not judged.
        if (d.category == "Offline") return free

        // The parent's explicit pick stands on its own.
        val active = activeProfile.value
        // An explicitly allowed video or channel returns before the Shorts, live and classifier
        // checks, so a parent's pick is shown even if it is a Short or live.
        if (active != null && (active.allowedVideos.contains(fullId)
                || (d.channelId?.let { it in active.allowedChannels } == true))) return free

        // With no active profile, allowShorts is null and Shorts are blocked; the same holds for
        // live streams.
        if (d.isShort && active?.allowShorts != true) return ContentSafetyClassifier.Verdict(false, "short video")
        if (d.isLive && active?.allowLive != true) return ContentSafetyClassifier.Verdict(false, "live stream")

        // Without an active profile the classifier judges as if for the 6 to 8 age group.
        val age = active?.ageGroup ?: AgeGroup.AGE_6_8
        return ContentSafetyClassifier.classify(age, d.title, d.channelName, d.tags, d.description, d.ageLimit,
            madeForKids = flags?.madeForKids, isAgeRestricted = flags?.ageRestricted == true,
            strictApproval = modeManager.getParentSettings().value.requireMadeForKids, channelId = d.channelId)
    }

    /**
     * Drop the videos that do not belong, before they become cards.
     *
     * Age-restricted videos are always dropped. When the parent requires
     * made-for-kids content, videos flagged as not made for kids are dropped
     * too, unless their channel or the video itself is allowed. The rest are
     * checked one by one, at most eight at a time.
     */
    private suspend fun verifyCandidates(videosIn: List<VideoSummary>): List<VideoSummary> {
        // Parent mode skips the Data API flags.
        val flags = if (modeManager.isParentMode()) emptyMap<String, VideoFlags>()
            else YouTubeDataApi.flagsFor(videosIn.map { it.id })
        // Settings and profile are read once, so the whole batch is filtered against the same
        // values.
        val strict = modeManager.getParentSettings().value.requireMadeForKids
        val profile = activeProfile.value

        val videos = videosIn.filter { v ->
            val f = flags[v.id]
            // Age-restricted flags win over any parent allowance, so this runs before the allowed
            // check.
            if (f?.ageRestricted == true) return@filter false
            val allowed = ContentSafetyClassifier.isOwnerAllowedChannel(v.channelId) ||
                (profile != null && (profile.allowedVideos.contains(v.id)
                    || (v.channelId?.let { it in profile.allowedChannels } == true)))
            // A video is dropped only when strict approval is on, it is not allowed, and the Data
            // API actually returned flags saying it is not made for kids. Missing flags never drop
            // a video here; the per-video verdict decides.
            !(strict && !allowed && f != null && !f.madeForKids)
        }
        if (videos.size != videosIn.size)
            AppLog.i("HisnSafety", "dropped ${videosIn.size - videos.size} (age-restricted or not made-for-kids)")

        // Counts only videos the API marked made for kids; with no flags, such as in parent mode,
        // this is zero.
        val k = videos.count { flags[it.id]?.madeForKids == true }
        AppLog.i("HisnApi", "batch ${videos.size}: $k made-for-kids, api=${if (YouTubeDataApi.isConfigured()) "on" else "off"}")

        // Check each remaining video, at most eight at a time.
        val sem = Semaphore(8)
        val ok = coroutineScope {
            videos.map { v ->
                async {
                    sem.withPermit {
                        // A fresh cache entry skips the network call; a fetched one is stored with
                        // the current time so later checks within the cache window reuse it.
                        val details = cachedStream(v.id) ?: try {
                            videoRepository.getStreamDetails(v.id).also {
                                streamCache[v.id] = System.currentTimeMillis() to it
                            }
                        } catch (e: Exception) {
                            if (!isUnavailable(e))
                                AppLog.w("HisnVerify", "could not check ${v.id}: ${e.message}")
                            // A video whose details cannot be fetched is rejected, not let
                            // through. Unavailable content is dropped without a warning, since it
                            // is expected.
                            return@withPermit false
                        }
                        verdictFor(v.id, details).allowed
                    }
                }
            }.awaitAll()
        }

        // ok holds one result per video in the same order as videos, since awaitAll keeps the
        // order of the map, so index i lines the verdict up with its video.
        val accepted = videos.filterIndexedTo(mutableListOf()) { i, _ -> ok[i] }
        AppLog.i("HisnVerify", "checked ${videos.size}: ${accepted.size} accepted, ${streamCache.size} cached")
        return accepted
    }

    fun dismissUpdate() {
        // Clearing the value hides the current update until a later check finds one again.
        _updateInfo.value = null
    }

    var lastUpdateCheckTimestamp: Long = 0L
        private set

    fun checkForUpdates() {
        viewModelScope.launch {
            try {
                // The timestamp is set before the request, so it records the attempt even when the
                // check fails.
                lastUpdateCheckTimestamp = System.currentTimeMillis()
                val info = AppUpdateManager.default.checkForUpdates()
                // A null result leaves any earlier update info in place rather than clearing it.
                if (info != null) {
                    _updateInfo.value = info
                    AppLog.i("MainViewModel", "Discovered app update: ${info.latestVersionName}")
                }
            } catch (e: Exception) {
                AppLog.w("MainViewModel", "Failed to check updates: ${e.message}")
            }
        }
    }

}
