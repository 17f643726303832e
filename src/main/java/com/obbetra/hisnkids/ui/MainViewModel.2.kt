package com.obbetra.hisnkids.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obbetra.hisnkids.backup.CloudBackupManager
import com.obbetra.hisnkids.extractor.VideoPlatformRepository
import com.obbetra.hisnkids.extractor.model.StreamDetails
import com.obbetra.hisnkids.extractor.model.VideoSummary
import com.obbetra.hisnkids.kids.manager.KidsModeManager
import com.obbetra.hisnkids.kids.manager.WatchTimeManager
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.kids.model.FavoriteVideo
import com.obbetra.hisnkids.kids.model.KidsMode
import com.obbetra.hisnkids.kids.model.OfflineVideo
import com.obbetra.hisnkids.kids.policy.ContentEvaluation
import com.obbetra.hisnkids.kids.policy.KidsContentPolicy
import com.obbetra.hisnkids.kids.policy.PolicyDecision
import com.obbetra.hisnkids.kids.policy.PolicyReason
import com.obbetra.hisnkids.kids.policy.TocaBocaFilter
import com.obbetra.hisnkids.kids.recommendation.KidsRecommendationEngine
import com.obbetra.hisnkids.playback.OfflineVideoManager
import com.obbetra.hisnkids.ui.components.ChildTab
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainViewModel(
    private val modeManager: KidsModeManager,
    private val contentPolicy: KidsContentPolicy,
    private val videoRepository: VideoPlatformRepository,
    private val recommendationEngine: KidsRecommendationEngine,
    val watchTimeManager: WatchTimeManager,
    val offlineVideoManager: OfflineVideoManager,
    private val cloudBackupManager: CloudBackupManager
) : ViewModel() {

    private val _currentScreen = MutableStateFlow<CurrentScreen>(CurrentScreen.ChildMain)
    val currentScreen: StateFlow<CurrentScreen> = _currentScreen.asStateFlow()

    private val _currentChildTab = MutableStateFlow(ChildTab.HOME)
    val currentChildTab: StateFlow<ChildTab> = _currentChildTab.asStateFlow()

    // ── Home / discovery feed ───────────────────────────────────
    private val _homeVideos = MutableStateFlow<List<VideoSummary>>(emptyList())
    val homeVideos: StateFlow<List<VideoSummary>> = _homeVideos.asStateFlow()

    /**
     * This starts true so the home screen shows loading before the first feed request has
     * finished.
     */
    private val _isLoadingHome = MutableStateFlow(true)
    val isLoadingHome: StateFlow<Boolean> = _isLoadingHome.asStateFlow()

    private val _homeErrorMessage = MutableStateFlow<String?>(null)
    val homeErrorMessage: StateFlow<String?> = _homeErrorMessage.asStateFlow()

    // ── Search ──────────────────────────────────────────────────
    private val _searchResults = MutableStateFlow<List<VideoSummary>>(emptyList())
    val searchResults: StateFlow<List<VideoSummary>> = _searchResults.asStateFlow()

    private val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching.asStateFlow()

    // ── Player state ────────────────────────────────────────────
    private val _selectedStreamDetails = MutableStateFlow<StreamDetails?>(null)
    val selectedStreamDetails: StateFlow<StreamDetails?> = _selectedStreamDetails.asStateFlow()

    private val _streamLoadFailed = MutableStateFlow(false)
    val streamLoadFailed: StateFlow<Boolean> = _streamLoadFailed.asStateFlow()

    private val _streamUnavailable = MutableStateFlow(false)
    val streamUnavailable: StateFlow<Boolean> = _streamUnavailable.asStateFlow()

    private val _streamBlocked = MutableStateFlow(false)
    val streamBlocked: StateFlow<Boolean> = _streamBlocked.asStateFlow()

    // Short-lived stream cache (20 min).
    private val streamCache = java.util.concurrent.ConcurrentHashMap<String, Pair<Long, StreamDetails>>()
    /**
     * 20 * 60 * 1000 = 1,200,000 ms. Each cache entry pairs the time it was stored with the
     * StreamDetails, keyed by a String.
     */
    private val STREAM_CACHE_MS = 20 * 60 * 1000L

    private val _currentEvaluation = MutableStateFlow(
        ContentEvaluation(PolicyDecision.ALLOW, PolicyReason.RECOMMENDED_SAFE)
    )
    val currentEvaluation: StateFlow<ContentEvaluation> = _currentEvaluation.asStateFlow()

    // Favorite state of the currently playing / browsed video.
    private val _isCurrentFavorite = MutableStateFlow(false)
    val isCurrentFavorite: StateFlow<Boolean> = _isCurrentFavorite.asStateFlow()

    // ── Profile / favorites / watched ───────────────────────────
    val activeProfile: StateFlow<ChildProfile?> = modeManager.activeProfile
    val isOnboardingRequired: StateFlow<Boolean> = modeManager.isOnboardingRequired

    /**
     * The mode flow is combined in but its value is ignored. A change of KidsMode re-emits the
     * current favorites list without altering it, and nothing emits until currentMode has produced
     * a value.
     */
    val favorites: StateFlow<List<FavoriteVideo>> =
        activeProfile.flatMapLatest { p ->
            if (p != null) modeManager.getFavorites(p.id) else flowOf(emptyList())
        }.combine(modeManager.currentMode) { list, _ -> list }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * This uses the same pattern as favorites: a change of mode re-emits the list, and the list
     * stays empty while no profile is active.
     */
    val followedChannels: StateFlow<List<com.obbetra.hisnkids.kids.model.FollowedChannel>> =
        activeProfile.flatMapLatest { p ->
            if (p != null) modeManager.getFollowedChannels(p.id) else flowOf(emptyList())
        }.combine(modeManager.currentMode) { list, _ -> list }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Video ids already watched by the active profile. */
    val watchedVideoIds: StateFlow<Set<String>> =
        activeProfile.flatMapLatest { p ->
            if (p != null) modeManager.getWatchedVideoIds(p.id) else flowOf(emptySet())
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())

    // ── App updater ─────────────────────────────────────────────
    private val _updateInfo = MutableStateFlow<com.obbetra.hisnkids.updater.UpdateInfo?>(null)
    val updateInfo: StateFlow<com.obbetra.hisnkids.updater.UpdateInfo?> = _updateInfo.asStateFlow()
    
    /**
     * Starting at 0 means the first periodic comparison is always past the interval. The first
     * check in init runs unconditionally anyway.
     */
    private var lastUpdateCheckTimestamp: Long = 0L
    /**
     * 2 * 60 * 60 * 1000 = 7,200,000 ms.
     */
    private val PERIODIC_UPDATE_INTERVAL_MS = 2 * 60 * 60 * 1000L // Check every 2 hours minimum
    /**
     * 6 * 60 * 60 * 1000 = 21,600,000 ms.
     */
    private val PERIODIC_BACKUP_INTERVAL_MS = 6 * 60 * 60 * 1000L // Check every 6 hours minimum

    // ── Infinite scroll ─────────────────────────────────────────
    private var feedQueries: List<String> = emptyList()
    /**
     * Holds ids already shown in the feed, so infinite scroll can skip duplicates. It is a plain
     * HashSet and has no thread-safety of its own.
     */
    private val feedSeen = HashSet<String>()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    /**
     * A null total from the manager is reported as 0 bytes.
     */
    val totalStorageUsed: StateFlow<Long> = offlineVideoManager.totalStorageUsed
        .map { it ?: 0L }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0L)

    // ── Channel explorer ────────────────────────────────────────
    private val _channelVideos = MutableStateFlow<List<VideoSummary>>(emptyList())
    val channelVideos: StateFlow<List<VideoSummary>> = _channelVideos.asStateFlow()

    private val _isLoadingChannel = MutableStateFlow(false)
    val isLoadingChannel: StateFlow<Boolean> = _isLoadingChannel.asStateFlow()

    private var playerReturnScreen: CurrentScreen = CurrentScreen.ChildMain

    private val _isLoadingMoreChannel = MutableStateFlow(false)
    val isLoadingMoreChannel: StateFlow<Boolean> = _isLoadingMoreChannel.asStateFlow()

    val offlineVideos: StateFlow<List<OfflineVideo>> =
        offlineVideoManager.allOfflineVideos.combine(modeManager.currentMode) { list: List<OfflineVideo>, mode: KidsMode ->
                if (mode == KidsMode.PARENT) list
                else list.filter {
                    // Outside PARENT mode, a download is hidden if either its title and channel
                    // match the filter or the download itself is flagged. In PARENT mode the list
                    // passes through unfiltered.
                    !TocaBocaFilter.isBlocked(it.title, channelId = it.channelId) &&
                        !offlineVideoManager.isTocaBocaDownload(it.videoId)
                }
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
            val downloadProgress: StateFlow<Map<String, Float>> = offlineVideoManager.downloadsInProgress

    init {
        viewModelScope.launch {
            // This moves to onboarding only when the flag becomes true. When it turns false the
            // screen is left as it is, because the flag never routes away from onboarding.
            isOnboardingRequired.collect { required ->
                if (required) _currentScreen.value = CurrentScreen.Onboarding
            }
        }
        viewModelScope.launch {
            // usage is refreshed as soon as the active profile changes, so limits do not wait for
            // the next one-minute tick.
            activeProfile.collect { profile ->
                watchTimeManager.refreshUsage(profile)
            }
        }
        // Refresh watch-time usage once a minute.
        viewModelScope.launch {
            // This loop and the update loop below end when viewModelScope is cancelled. isActive
            // and delay both stop them once the ViewModel is cleared.
            while (isActive) {
                delay(60_000L)
                // This reads activeProfile.value, which may be null if no profile is active, and
                // passes it straight to refreshUsage.
                watchTimeManager.refreshUsage(activeProfile.value)
            }
        }
        // Check for updates and due backups now, then every 30 minutes.
        viewModelScope.launch {
            checkForUpdates()
            performPeriodicBackupIfDue()
            while (isActive) {
                delay(30 * 60 * 1000L)
                // The inner loop wakes every 30 minutes but re-checks for updates only once 2
                // hours have passed since lastUpdateCheckTimestamp. So an update check happens at
                // most every 2 hours, and more than that only if checkForUpdates sets that
                // timestamp.
                if (System.currentTimeMillis() - lastUpdateCheckTimestamp >= PERIODIC_UPDATE_INTERVAL_MS) {
                    checkForUpdates()
                }
                // A backup is attempted on every 30-minute tick with no gate here. Any 6-hour
                // spacing has to come from performPeriodicBackupIfDue itself.
                performPeriodicBackupIfDue()
            }
        }
    }
}
