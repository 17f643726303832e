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
import com.obbetra.hisnkids.kids.model.ChannelStatus
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.kids.model.ChildReviewRequest
import com.obbetra.hisnkids.kids.model.DecisionType
import com.obbetra.hisnkids.kids.model.FavoriteVideo
import com.obbetra.hisnkids.kids.model.KidsMode
import com.obbetra.hisnkids.kids.model.OfflineVideo
import com.obbetra.hisnkids.kids.model.ParentSettings
import com.obbetra.hisnkids.kids.model.WatchHistoryEntry
import com.obbetra.hisnkids.kids.policy.ContentEvaluation
import com.obbetra.hisnkids.kids.policy.ContentSafetyClassifier
import com.obbetra.hisnkids.kids.policy.KidsContentPolicy
import com.obbetra.hisnkids.kids.policy.PolicyDecision
import com.obbetra.hisnkids.kids.policy.PolicyReason
import com.obbetra.hisnkids.kids.policy.TocaBocaFilter
import com.obbetra.hisnkids.kids.recommendation.KidsRecommendationEngine
import com.obbetra.hisnkids.playback.OfflineVideoManager
import com.obbetra.hisnkids.ui.components.ChildTab
import com.obbetra.hisnkids.updater.AppUpdateManager
import com.obbetra.hisnkids.updater.UpdateInfo
import com.obbetra.hisnkids.util.AppLog
import com.obbetra.hisnkids.util.YouTubeUrlParser
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeoutOrNull
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException

/**
 * Exposes the mode manager's state flows and keeps its own screen and tab state; every screen
 * change goes through this class.
 *
 * The managers are passed in rather than built here, so tests can supply their own.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class MainViewModel(
    internal val modeManager: KidsModeManager,
    private val contentPolicy: KidsContentPolicy,
    internal val videoRepository: VideoPlatformRepository,
    private val recommendationEngine: KidsRecommendationEngine,
    val watchTimeManager: WatchTimeManager,
    val offlineVideoManager: OfflineVideoManager,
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
    private var moreJob: Job? = null
    private var searchJob: Job? = null
    private var streamJob: Job? = null

    // Initial screen determined by state
    internal val _currentScreen = MutableStateFlow<CurrentScreen>(CurrentScreen.ChildMain)
    val currentScreen: StateFlow<CurrentScreen> = _currentScreen.asStateFlow()

    private val _currentChildTab = MutableStateFlow(ChildTab.HOME)
    val currentChildTab: StateFlow<ChildTab> = _currentChildTab.asStateFlow()

    val currentMode: StateFlow<KidsMode>           = modeManager.currentMode
    val activeChild: StateFlow<ChildProfile?>     = modeManager.activeProfile
    val allChildren: StateFlow<List<ChildProfile>> = modeManager.allProfiles
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val parentSettings: StateFlow<ParentSettings?> = modeManager.parentSettings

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
    // Stream details by video id, stored with the time they were fetched.
    internal val streamCache = ConcurrentHashMap<String, Pair<Long, StreamDetails>>()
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
     * The mode flow is combined in so a change of KidsMode filters the current favorites list
     * again (blocked entries are hidden outside PARENT mode), and nothing emits until currentMode
     * has produced a value.
     */
    val favorites: StateFlow<List<FavoriteVideo>> =
        activeProfile.flatMapLatest { p ->
            flow { emitFavoriteVideos(this, p) }
        }.combine(modeManager.currentMode) { list, mode -> filterFavorites(list, mode) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * This uses the same pattern as favorites: a change of mode filters the list again, and the
     * list stays empty while no profile is active.
     */
    val followedChannels: StateFlow<List<com.obbetra.hisnkids.kids.model.FollowedChannel>> =
        activeProfile.flatMapLatest { p ->
            flow { emitFollowedChannels(this, p) }
        }.combine(modeManager.currentMode) { list, mode -> filterFollowedChannels(list, mode) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Watched video ids of the active child profile; empty while no profile is selected. */
    val watchedVideoIds: StateFlow<Set<String>> =
        activeProfile.flatMapLatest { profile ->
            if (profile == null) flowOf(emptySet())
            else WatchedVideoIdsFlow(modeManager.getWatchedVideoIdsFlow(profile.id))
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
     * 6 h = 6 × 60 × 60 × 1000 = 21,600,000 ms, compared against the elapsed time since the stored
     * last-backup timestamp.
     */
    private val PERIODIC_BACKUP_INTERVAL_MS = 6 * 60 * 60 * 1000L // Check every 6 hours minimum

    // ── Infinite scroll ─────────────────────────────────────────
    // Query rotation state for the home feed.
    /**
     * These search queries feed the home screen in order. The list is a var, so it can be
     * replaced, and feedQueryIndex must stay within its new size.
     */
    private var feedQueries: List<String> = emptyList()
    /**
     * Holds ids already shown in the feed, so infinite scroll can skip duplicates. It is a plain
     * HashSet and has no thread-safety of its own.
     */
    private val feedSeen = HashSet<String>()

    /**
     * Starts false; only the read-only StateFlow is exposed, so just this view model can change
     * it.
     */
    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    /**
     * A null total from the manager is reported as 0 bytes.
     */
    val totalStorageUsed: StateFlow<Long> = offlineVideoManager.totalStorageUsed
        .orZero()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0L)

    // ── Channel explorer ────────────────────────────────────────
    private val _channelVideos = MutableStateFlow<List<VideoSummary>>(emptyList())
    val channelVideos: StateFlow<List<VideoSummary>> = _channelVideos.asStateFlow()

    private val _isLoadingChannel = MutableStateFlow(false)
    val isLoadingChannel: StateFlow<Boolean> = _isLoadingChannel.asStateFlow()

    /** Screen the user was on before opening the player — returned to on close. */
    private var playerReturnScreen: CurrentScreen = CurrentScreen.ChildMain

    /**
     * True while a request for the next page of channel videos is in flight.
     * Separate from [_isLoadingChannel].
     */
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
    /**
     * Progress is keyed by video id, one value per running download.
     */
    val downloadProgress: StateFlow<Map<String, Float>> = offlineVideoManager.downloadsInProgress

    init {
        viewModelScope.launch {
            // This moves to onboarding when the flag becomes true, and back to the child screen
            // when it turns false while onboarding is shown.
            isOnboardingRequired.collect(OnboardingStateCollector(this@MainViewModel))
        }
        viewModelScope.launch {
            // usage is refreshed as soon as the active profile changes, so limits do not wait for
            // the next one-minute tick; the home feed is loaded for the new profile.
            activeProfile.collect(ProfileCollector(this@MainViewModel))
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

    internal fun cachedStream(id: String): StreamDetails? {
        val e = streamCache[id] ?: return null
        // An entry is served only while younger than STREAM_CACHE_MS; older entries read as
        // missing but stay in the map until overwritten.
        return if (System.currentTimeMillis() - e.first < STREAM_CACHE_MS) e.second else null
    }

    // ***********************************
    // Content safety helpers
    // ***********************************

    /** True when the extractor reports the content as not available. */
    internal fun isUnavailable(t: Throwable?): Boolean =
        t is ContentNotAvailableException

    /**
     * Safety verdict for a stream outside parent mode: Toca Boca content, the
     * parent's allowed videos and channels, Shorts and live streams, then the
     * content classifier with the Data API flags.
     */
    internal fun verdictFor(fullId: String, d: StreamDetails, flags: VideoFlags? = YouTubeDataApi.cached(fullId)): ContentSafetyClassifier.Verdict {
        val free = ContentSafetyClassifier.Verdict(true)
        // Parent mode returns before every check, including the Toca Boca block.
        if (modeManager.isParentMode()) return free
        // The Toca Boca block comes before the offline and allowed-list exits, so neither can let
        // such content through.
        if (TocaBocaFilter.isBlocked(d.title, d.tags, d.description, d.channelId))
            return ContentSafetyClassifier.Verdict(false, TocaBocaFilter.MESSAGE)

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
            madeForKids = flags?.madeForKids, ytAgeRestricted = flags?.ageRestricted == true,
            requireMadeForKids = modeManager.parentSettings.value.requireMadeForKids, channelId = d.channelId)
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
        val strict = modeManager.parentSettings.value.requireMadeForKids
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
            VerifyCandidatesBatch(videos, sem, this@MainViewModel)(this)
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

    /** Backs up to the configured e-mail when the interval has elapsed, or always when [force] is set. */
    fun performPeriodicBackupIfDue(force: Boolean = false) {
        viewModelScope.launch {
            // Failures are logged and dropped, so a backup error never reaches the UI or cancels
            // the scope.
            try {
                val settings = modeManager.parentSettings.value
                val email = settings.backupEmail.trim().lowercase(Locale.ROOT)
                // Only a minimal shape check: the address needs both an '@' and a '.', anywhere,
                // after trimming and lowercasing with Locale.ROOT so device locale cannot change
                // the result.
                if (!email.contains("@") || !email.contains(".")) return@launch
                val now = System.currentTimeMillis()
                val elapsed = now - settings.lastBackupTimestamp
                // A forced backup skips the interval check but still needs a valid e-mail. With a
                // zero last-backup timestamp, elapsed is the whole epoch time, so the first backup
                // runs at once.
                if (!force && elapsed < PERIODIC_BACKUP_INTERVAL_MS) return@launch
                AppLog.i(
                    "MainViewModel",
                    "Performing periodic cloud backup for $email (force=$force, elapsed=${elapsed / 1000L}s)..."
                )
                val result = cloudBackupManager.backupToCloud(email)
                if (result.isSuccess) {
                    modeManager.updateParentSettings { copy(lastBackupTimestamp = now) }
                    AppLog.i("MainViewModel", "Periodic cloud backup succeeded at $now")
                } else {
                    AppLog.w("MainViewModel", "Periodic cloud backup failed: ${result.exceptionOrNull()?.message}")
                }
            } catch (e: Exception) {
                AppLog.w("MainViewModel", "Periodic backup error: ${e.message}")
            }
        }
    }

    fun followChannel(channelId: String, channelName: String, avatarUrl: String = "") {
        // With no active child these calls do nothing and give no result to the caller.
        val pid = activeProfile.value?.id ?: return
        viewModelScope.launch {
            modeManager.followChannel(pid, channelId, channelName, avatarUrl)
        }
    }

    fun unfollowChannel(channelId: String) {
        val pid = activeProfile.value?.id ?: return
        viewModelScope.launch {
            modeManager.unfollowChannel(pid, channelId)
        }
    }

    fun isChannelFollowed(channelId: String): Flow<Boolean> {
        // The profile id is read once, so the returned flow stays tied to the child active at call
        // time and does not follow later profile switches.
        val pid = activeProfile.value?.id ?: return flowOf(false)
        return modeManager.isChannelFollowed(pid, channelId)
    }

    fun verifyParentPin(pin: String): Boolean {
        return modeManager.verifyParentPin(pin)
    }

    fun setChildTab(tab: ChildTab) {
        _currentChildTab.value = tab
    }

    fun navigateTo(screen: CurrentScreen) {
        _currentScreen.value = screen
    }

    fun completeOnboarding(pin: String, firstChild: ChildProfile, backupEmail: String = "") {
        viewModelScope.launch {
            modeManager.completeOnboarding(pin, firstChild)

            // The e-mail is saved to settings before the first backup; the backup result is not
            // checked, and the screen moves to the child view either way.
            if (backupEmail.isNotBlank()) {
                modeManager.updateParentSettings { copy(backupEmail = backupEmail) }
                // Initial backup
                cloudBackupManager.backupToCloud(backupEmail)
            }

            // Navigation runs only after onboarding and any initial backup finish, since it is
            // inside the same coroutine.
            _currentScreen.value = CurrentScreen.ChildMain
        }
    }

    /** Logs the start of foundational content initialization. */
    suspend fun initializeDefaultContent() {
        AppLog.i("MainViewModel", "Initializing foundational Qur'anic content...")
    }

    fun enterParentMode(pinInput: String): Boolean {
        // The screen changes only when the PIN is accepted; on failure the current screen stays as
        // it is.
        val success = modeManager.enterParentMode(pinInput)
        if (success) {
            _currentScreen.value = CurrentScreen.ParentDashboard
            // Check for updates in the background
            checkForUpdates()
        }
        return success
    }

    fun exitParentMode() {
        // The mode is switched back before the screen, and the forced backup starts afterwards in
        // its own coroutine, so navigation does not wait for it.
        modeManager.exitToChildMode()
        _currentScreen.value = CurrentScreen.ChildMain
        // Force a cloud backup when returning to child mode
        performPeriodicBackupIfDue(force = true)
    }

    /**
     * onResult is called once, on the view model scope, with a success flag and a user-facing
     * message; on failure the exception message is used when present.
     */
    fun backupToCloud(email: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            val result = cloudBackupManager.backupToCloud(email)
            if (result.isSuccess) {
                onResult(true, "تم حفظ النسخة الاحتياطية بنجاح على سحابة kidsbackup.example")
            } else {
                onResult(false, result.exceptionOrNull()?.message ?: "فشل النسخ الاحتياطي")
            }
        }
    }

    /**
     * The callback runs on the coroutine launched in viewModelScope, so it is dropped if the view
     * model is cleared before the restore finishes.
     */
    fun restoreFromCloud(email: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            val result = cloudBackupManager.restoreFromCloud(email)
            // On success the mode manager reloads its state before the caller is told, so a caller
            // reacting to true sees the restored data; the Arabic text is used only when the
            // result carries no message.
            result.fold(
                onSuccess = {
                    modeManager.loadInitialState()
                    onResult(true, it.message.ifBlank { "تمت استعادة البيانات بنجاح" })
                },
                onFailure = { onResult(false, it.message ?: "فشل استعادة النسخة الاحتياطية") }
            )
        }
    }

    // Search queries used to fetch content for the given age group.
    private fun queriesFor(level: AgeGroup): List<String> = when (level) {
        // The `when` covers every AgeGroup without an else branch, so adding a group forces a new
        // query list here.
        AgeGroup.AGE_3_5 -> listOf(
            "أناشيد أطفال",
            "كرتون أطفال صغار",
            "قصص الأنبياء للصغار",
            "قصص إسلامية للأطفال",
            "تعليم الحروف للأطفال",
            "تعليم الأرقام للأطفال",
            "تعليم الألوان للأطفال",
            "قصص أطفال قصيرة",
            "أغاني أطفال بدون موسيقى",
            "أصوات الحيوانات للأطفال",
            "ألعاب تعليمية للأطفال",
            "رسم وتلوين للأطفال",
            "أناشيد الروضة للأطفال",
            "طيور بيبي بدون إيقاع",
            "قصص قبل النوم للأطفال",
            "تعليم الأشكال للأطفال",
            "أناشيد طيور الجنة للأطفال",
            "عالم الأسماك للأطفال",
            "تعليم الخضار والفواكه للأطفال"
        )
        // Several queries repeat across groups, and the first two here differ only in word order,
        // so fetched results may overlap.
        AgeGroup.AGE_6_8 -> listOf(
            // قصص دينية
            "قناة السبيل أبطال الإسلام",
            "أبطال الإسلام قناة السبيل",
            "قصص الأنبياء للأطفال",
            "قصص الصحابيات للأطفال",
            "قصص الصحابة للأطفال",
            "قصص القرآن للأطفال",
            "كرتون أطفال",
            "قصص أطفال",
            "تجارب علمية للأطفال",
            "تعلم للأطفال",
            "برامج تعليمية وثقافية للأطفال",
            "حيوانات للأطفال",
            "رسم للأطفال",
            "أناشيد أطفال",
            "ألغاز للأطفال",
            "كرتون تعليمي",
            "أفلام كرتون للأطفال",
            "تعلم الإنجليزي للأطفال",
            "أعمال يدوية للأطفال",
            "قصص أخلاقية للأطفال"
        )
        // The list includes queries ending in "for children" as well as broader ones.
        AgeGroup.AGE_9_12 -> listOf(
            // قصص دينية
            "قناة السبيل أبطال الإسلام",
            "أبطال الإسلام",
            "قصص الأنبياء",
            "قصص الصحابيات للأطفال",
            "قصص الصحابة",
            // تعليم وثقافة
            "تاريخ إسلامي للأطفال",
            "علوم للأطفال",
            "وثائقي للأطفال",
            "معلومات مدهشة للأطفال",
            "برامج تثقيفية وتعليمية للأطفال",
            "رياضيات للأطفال",
            "تجارب علمية للأطفال",
            "فضاء للأطفال",
            "اختراعات للأطفال",
            "قصص مغامرات للأطفال",
            "كرتون مغامرات",
            "تعلم البرمجة للأطفال",
            "حيوانات وثائقي للأطفال",
            "جغرافيا للأطفال",
            "تاريخ للأطفال",
            "أعمال يدوية وتصنيع للأطفال"
        )
    }

    // Home feed: building it batch by batch and loading it into the screen state.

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
            fetchFeedQueries(this, angled)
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
                        channel = it.channelName,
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

            val result = videoRepository.searchVideos(kidsQuery)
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
                val candidates = prefilter.filter { it.id in scoredIds }.take(30)

                // Step 3: outside parent mode, drop age-restricted videos and, where
                // made-for-kids is required, videos flagged as not made for kids.
                val verified = if (isParent) {
                    candidates
                } else {
                    // One batched lookup for all candidates; a video missing from the map has null
                    // flags.
                    val flags = YouTubeDataApi.flagsFor(candidates.map { it.id })
                    val settings = modeManager.parentSettings.value
                    candidates.filter { video ->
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
                            (if (result == null) "TIMEOUT" else if (details != null) "OK" else "FAILED: ${result.exceptionOrNull()}") +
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
                AppLog.w("HisnSafety", "blocked at play time '${details.title.take(40)}': ${verdict.reason}")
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
                        TocaBocaFilter.MESSAGE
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
            playerReturnScreen = (_currentScreen.value as? CurrentScreen.Channel)
                ?: (_currentScreen.value as? CurrentScreen.OfflineLibrary)
                ?: CurrentScreen.ChildMain
            _currentScreen.value = CurrentScreen.VideoPlayer(video)
            // Streams load and history is recorded only for allowed videos; blocked ones open the
            // player screen with just the evaluation.
            if (eval.decision == PolicyDecision.ALLOW) {
                loadStreamDetails(video)
                // Record watch history, capped at 3 minutes, and refresh
                // usage time.
                modeManager.recordWatchHistory(WatchHistoryEntry(
                    childProfileId = pid,
                    videoId = video.id,
                    videoTitle = video.title,
                    channelName = video.channelName ?: "",
                    channelId = video.channelId ?: "",
                    thumbnailUrl = video.thumbnailUrl ?: "",
                    watchedDurationSeconds = minOf(video.durationSeconds, 180L),
                    totalDurationSeconds = video.durationSeconds
                ))
                watchTimeManager.refreshUsage(profile)
            }
        }
    }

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
                childId = profileId,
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
                childProfileId = profile.id,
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
                    durationSeconds = currentScreen.video.durationSeconds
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
                    durationSeconds = currentScreen.video.durationSeconds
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

    /**
     * Fixed seed list with ids, titles, channels, thumbnail links and durations in seconds, used
     * as-is and never passed through the block filter.
     */
    private fun getFallbackSafeSeeds(): List<VideoSummary> {
        return listOf(
            VideoSummary("SMDEeb5qhBc", "قصة أصحاب الفيل كرتون - قصص القرآن للأطفال كرتون اسلامي", null, "BelarabyApps - بالعربى نتعلم", "https://i.ytimg.com/vi/SMDEeb5qhBc/hqdefault.jpg", 215),
            VideoSummary("aqz-KE-bpKQ", "Big Buck Bunny 60fps 4K - فيلم كرتوني ممتع", null, "Blender Animation", "https://i.ytimg.com/vi/aqz-KE-bpKQ/hqdefault.jpg", 635),
            VideoSummary("jNQXAC9IVRw", "في حديقة الحيوان - استكشاف الحيوانات للأطفال", null, "jawed", "https://i.ytimg.com/vi/jNQXAC9IVRw/hqdefault.jpg", 19),
            VideoSummary("Z1BCujX3pw8", "أنشودة الحروف العربية للأطفال - طيور الجنة", null, "أناشيد الروضة", "https://i.ytimg.com/vi/Z1BCujX3pw8/hqdefault.jpg", 180),
            VideoSummary("w7pYkwYv1S8", "تعليم الألوان للأطفال باللغة العربية بالكرتون", null, "عالم الصغار", "https://i.ytimg.com/vi/w7pYkwYv1S8/hqdefault.jpg", 240),
            VideoSummary("kJQP7kiw5Fk", "سورة الفاتحة مكررة للأطفال مع الترديد بصوت جميل", null, "تحفيظ القرآن للصغار", "https://i.ytimg.com/vi/kJQP7kiw5Fk/hqdefault.jpg", 300),
            VideoSummary("k2qgadSvNyU", "تعليم أصوات الحيوانات وأسمائها للأطفال الصغار", null, "روضة الأطفال التعليمية", "https://i.ytimg.com/vi/k2qgadSvNyU/hqdefault.jpg", 210),
            VideoSummary("fJ9rUzIMcZQ", "أنشودة الأرقام والأعداد للأطفال الصغار", null, "براعم الإيمان", "https://i.ytimg.com/vi/fJ9rUzIMcZQ/hqdefault.jpg", 195)
        )
    }

    fun downloadVideo(video: VideoSummary, streamDetails: StreamDetails) {
        // Outside parent mode, blocked content can't be downloaded either
        if (!modeManager.isParentMode()) {
            // Only the stream details' title, tags, description and channel id are checked here;
            // the VideoSummary passed in is never consulted, so the filter sees what the stream
            // reported.
            if (TocaBocaFilter.isBlocked(
                    title = streamDetails.title,
                    tags = streamDetails.tags,
                    description = streamDetails.description,
                    channelId = streamDetails.channelId
                )
            ) {
                // Returns without feedback, so callers get no signal that the download was refused
                // and any progress entry never appears.
                return 
            }
        }
        offlineVideoManager.startDownload(video, streamDetails)
    }

    fun deleteOfflineVideo(videoId: String) {
        // Deletion runs in viewModelScope, so it is cancelled if the view model is cleared before
        // it finishes; startDownload is called directly instead.
        viewModelScope.launch {
            offlineVideoManager.deleteOfflineVideo(videoId)
        }
    }

    fun refreshWatchTime() {
        // Reads the profile current at call time; usage is refreshed once per call, not kept in
        // step with later profile switches.
        watchTimeManager.refreshUsage(activeProfile.value)
    }
}
