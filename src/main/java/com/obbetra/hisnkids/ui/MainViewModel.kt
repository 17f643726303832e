package com.obbetra.hisnkids.ui

import androidx.lifecycle.ViewModel
import com.obbetra.hisnkids.backup.CloudBackupManager
import com.obbetra.hisnkids.extractor.VideoPlatformRepository
import com.obbetra.hisnkids.extractor.model.StreamDetails
import com.obbetra.hisnkids.extractor.model.VideoSummary
import com.obbetra.hisnkids.kids.manager.KidsModeManager
import com.obbetra.hisnkids.kids.manager.WatchTimeManager
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.kids.model.FavoriteVideo
import com.obbetra.hisnkids.kids.model.FollowedChannel
import com.obbetra.hisnkids.kids.model.OfflineVideo
import com.obbetra.hisnkids.kids.policy.ContentEvaluation
import com.obbetra.hisnkids.kids.policy.KidsContentPolicy
import com.obbetra.hisnkids.kids.recommendation.KidsRecommendationEngine
import com.obbetra.hisnkids.playback.OfflineVideoManager
import com.obbetra.hisnkids.ui.components.ChildTab
import com.obbetra.hisnkids.updater.UpdateInfo
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class MainViewModel(
    private val modeManager: KidsModeManager,
    private val contentPolicy: KidsContentPolicy,
    private val videoRepository: VideoPlatformRepository,
    private val recommendationEngine: KidsRecommendationEngine,
    private val watchTimeManager: WatchTimeManager,
    private val offlineVideoManager: OfflineVideoManager,
    private val cloudBackupManager: CloudBackupManager
) : ViewModel() {

    /**
     * Each Job is kept so that a new request can cancel the previous one of the same kind. This
     * stops stale results from overwriting newer ones.
     */
    private var channelJob: Job? = null
    /**
     * feedCycle and feedQueryIndex together record how far the feed has advanced through
     * feedQueries. Both must be reset together, or a refresh will resume partway through the list.
     */
    private var feedCycle = 0
    private var feedQueryIndex = 0
    private var homeJob: Job? = null
    private var lastUpdateCheckTimestamp = 0L
    private var moreJob: Job? = null
    private var searchJob: Job? = null
    private var streamJob: Job? = null

    /**
     * The first screen is fixed once, at construction: with no active profile a profile must be
     * chosen first, otherwise the user goes straight to mode selection. A profile selected later
     * does not change this value by itself.
     */
    private val _currentScreen = MutableStateFlow(
        if (modeManager.activeProfile.value == null) CurrentScreen.ProfileSelection else CurrentScreen.ModeSelection
    )
    val currentScreen: StateFlow<CurrentScreen> = _currentScreen

    private val _currentChildTab = MutableStateFlow(ChildTab.HOME)
    val currentChildTab: StateFlow<ChildTab> = _currentChildTab

    private val _homeVideos = MutableStateFlow<List<VideoSummary>>(emptyList())
    val homeVideos: StateFlow<List<VideoSummary>> = _homeVideos

    /**
     * This starts as true so the home screen shows a loader before the first fetch rather than an
     * empty list.
     */
    private val _isLoadingHome = MutableStateFlow(true)
    val isLoadingHome: StateFlow<Boolean> = _isLoadingHome

    private val _homeErrorMessage = MutableStateFlow("")
    val homeErrorMessage: StateFlow<String> = _homeErrorMessage

    private val _searchResults = MutableStateFlow<List<VideoSummary>>(emptyList())
    val searchResults: StateFlow<List<VideoSummary>> = _searchResults

    private val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching

    private val _selectedStreamDetails = MutableStateFlow<StreamDetails?>(null)
    val selectedStreamDetails: StateFlow<StreamDetails?> = _selectedStreamDetails

    private val _streamLoadFailed = MutableStateFlow(false)
    val streamLoadFailed: StateFlow<Boolean> = _streamLoadFailed

    private val _streamUnavailable = MutableStateFlow(false)
    val streamUnavailable: StateFlow<Boolean> = _streamUnavailable

    private val _streamBlocked = MutableStateFlow(false)
    val streamBlocked: StateFlow<Boolean> = _streamBlocked

    // Stream details by video id, stored with the time they were fetched.
    private val streamCache = ConcurrentHashMap<String, Pair<Long, StreamDetails>>()
    /**
     * Cached stream details older than this are treated as stale. For example, details fetched at
     * 0 ms still count as fresh at 299,999 ms but not at 300,000 ms.
     */
    private val STREAM_CACHE_MS = 5 * 60 * 1000L // 5 minutes

    private val _currentEvaluation = MutableStateFlow<ContentEvaluation?>(null)
    val currentEvaluation: StateFlow<ContentEvaluation?> = _currentEvaluation

    private val _isCurrentFavorite = MutableStateFlow(false)
    val isCurrentFavorite: StateFlow<Boolean> = _isCurrentFavorite

    val activeProfile: StateFlow<ChildProfile?> = modeManager.activeProfile
    val isOnboardingRequired: StateFlow<Boolean> = modeManager.isOnboardingRequired
    val favorites: StateFlow<List<FavoriteVideo>> = modeManager.favorites

    val followedChannels: StateFlow<List<FollowedChannel>> = modeManager.followedChannels

    val watchedVideoIds: StateFlow<Set<String>> = modeManager.watchHistory

    private val _updateInfo = MutableStateFlow<UpdateInfo?>(null)
    val updateInfo: StateFlow<UpdateInfo?> = _updateInfo

    /**
     * A 24-hour gap equals 86,400,000 ms and is compared with lastUpdateCheckTimestamp, which
     * starts at 0. The first comparison therefore always finds the interval elapsed.
     */
    private val PERIODIC_UPDATE_INTERVAL_MS = 24 * 60 * 60 * 1000L   // 24 hours
    /**
     * Seven days equals 604,800,000 ms, which is the spacing between periodic cloud backups.
     */
    private val PERIODIC_BACKUP_INTERVAL_MS  =  7 * 24 * 60 * 60 * 1000L   // 7 days

    /**
     * These search queries feed the home screen in order. The list is a var, so it can be
     * replaced, and feedQueryIndex must stay within its new size.
     */
    private var feedQueries: List<String> = listOf(
        "shorts quran", "quranic verses for kids today", "Surah Al-Fatiha for kids", "10 short Surahs Ending with for kids",
        "Allah names for kids",
    )
    /**
     * This set holds the ids already shown in the feed so that later pages skip duplicates. It is
     * a plain HashSet, so it should only be touched from one thread, unlike streamCache.
     */
    private val feedSeen = HashSet<String>()
    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore

    private val _channelVideos = MutableStateFlow<List<VideoSummary>>(emptyList())
    val channelVideos: StateFlow<List<VideoSummary>> = _channelVideos
    private val _isLoadingChannel = MutableStateFlow(false)
    val isLoadingChannel: StateFlow<Boolean> = _isLoadingChannel
    /** Screen the user was on before opening the player — returned to on close. */
    private var playerReturnScreen: CurrentScreen? = null
    private val _isLoadingMoreChannel = MutableStateFlow(false)
    val isLoadingMoreChannel: StateFlow<Boolean> = _isLoadingMoreChannel

    val offlineVideos: StateFlow<List<OfflineVideo>> = offlineVideoManager.offlineVideos
    val totalStorageUsed: StateFlow<Long> = offlineVideoManager.totalStorageUsed
    val downloadProgress: StateFlow<Map<String, Float>> = offlineVideoManager.downloadProgress

}
