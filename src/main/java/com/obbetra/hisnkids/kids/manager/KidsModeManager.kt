package com.obbetra.hisnkids.kids.manager

import android.content.Context
import com.obbetra.hisnkids.data.KidsDatabase
import com.obbetra.hisnkids.kids.model.ChannelRule
import com.obbetra.hisnkids.kids.model.ChannelStatus
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.kids.model.ChildReviewRequest
import com.obbetra.hisnkids.kids.model.DecisionType
import com.obbetra.hisnkids.kids.model.FavoriteVideo
import com.obbetra.hisnkids.kids.model.FollowedChannel
import com.obbetra.hisnkids.kids.model.KidsMode
import com.obbetra.hisnkids.kids.model.ParentSettings
import com.obbetra.hisnkids.kids.model.RequestStatus
import com.obbetra.hisnkids.kids.model.VideoDecision
import com.obbetra.hisnkids.kids.model.WatchHistoryEntry
import com.obbetra.hisnkids.kids.security.PinSecurityManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Central manager for Kids Mode system.
 * Provides access to database operations, security, and state management.
 */
class KidsModeManager(
    val database: KidsDatabase,
    private val pinSecurity: PinSecurityManager = PinSecurityManager.getDefault(),
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Default)
) {
    companion object {
        @Volatile
        private var instance: KidsModeManager? = null

        fun getInstance(context: Context): KidsModeManager {
            return instance ?: synchronized(this) {
                // Checked again under the lock so two threads racing past the first null check
                // still build only one manager.
                instance ?: KidsModeManager(KidsDatabase.getInstance(context)).also { instance = it }
            }
        }
    }

    // Current mode state
    private val _currentMode = MutableStateFlow(KidsMode.CHILD)
    val currentMode: StateFlow<KidsMode> = _currentMode.asStateFlow()

    // Active profile
    private val _activeProfile = MutableStateFlow<ChildProfile?>(null)
    val activeProfile: StateFlow<ChildProfile?> = _activeProfile.asStateFlow()

    // Parent settings
    private val _parentSettings = MutableStateFlow(ParentSettings.createDefault())
    val parentSettings: StateFlow<ParentSettings> = _parentSettings.asStateFlow()

    // Onboarding state
    private val _isOnboardingRequired = MutableStateFlow(false)
    val isOnboardingRequired: StateFlow<Boolean> = _isOnboardingRequired.asStateFlow()

    // Flow access
    val allProfiles: Flow<List<ChildProfile>> = database.childProfileDao().getAllFlow()
    val allReviewRequests: Flow<List<ChildReviewRequest>> = database.childReviewRequestDao().getAllRequests()
    val allChannelRules: Flow<List<ChannelRule>> = database.channelRuleDao().getAllRules()

    /**
     * Loading runs in the background, so until it finishes the state flows hold their defaults:
     * CHILD mode, no profile, default settings and onboarding not required.
     */
    init {
        coroutineScope.launch {
            loadInitialState()
        }
    }

    /**
     * Check if currently in Child Mode.
     */
    fun isChildMode(): Boolean = _currentMode.value == KidsMode.CHILD

    /**
     * Check if currently in Parent Mode.
     */
    fun isParentMode(): Boolean = _currentMode.value == KidsMode.PARENT

    /**
     * Load initial state from database.
     */
    suspend fun loadInitialState() = withContext(Dispatchers.IO) {
        // Load parent settings
        var settings = database.parentSettingsDao().getSettings()
        // On first launch there is no settings row, so the defaults are inserted; the later update
        // calls rely on this row existing.
        if (settings == null) {
            // First launch - create default settings
            settings = ParentSettings.createDefault()
            database.parentSettingsDao().insert(settings)
        } else if (!settings.allowUnknownChannels) {
            // Migrate: ensure unknown channels are allowed
            settings = settings.copy(allowUnknownChannels = true)
            // This runs on every load, so allowUnknownChannels is switched back to true whenever a
            // stored row has it false.
            database.parentSettingsDao().update(settings)
        }
        _parentSettings.value = settings

        // Check if onboarding is required
        val profileCount = database.childProfileDao().count()
        // Onboarding is needed when the PIN is off or no child profile exists; in that case no
        // active profile is loaded below.
        _isOnboardingRequired.value = !settings.parentPinEnabled || profileCount == 0L

        if (!_isOnboardingRequired.value) {
            // Load active profile
            var activeProfile = settings.activeChildProfileId?.let {
                // If the stored id is null or no longer matches a row, the first profile is used
                // instead.
                database.childProfileDao().getById(it)
            } ?: database.childProfileDao().getFirst()
            
            // Migrate existing profiles: enable search and raise short duration limits
            val allProfiles = database.childProfileDao().getAll()
            for (profile in allProfiles) {
                // A profile is rewritten if search is off or its limit is 20 minutes or less. For
                // example, 15 becomes 60 and 45 stays 45, and search is turned on in both cases.
                val needsMigration = !profile.searchEnabled || 
                    profile.maximumVideoDurationMinutes <= 20
                if (needsMigration) {
                    val migrated = profile.copy(
                        searchEnabled = true,
                        maximumVideoDurationMinutes = if (profile.maximumVideoDurationMinutes <= 20) 60 else profile.maximumVideoDurationMinutes
                    )
                    database.childProfileDao().update(migrated)
                    // Use the migrated copy if this was the active one
                    if (activeProfile?.id == profile.id) {
                        // The active profile was read before this loop, so it is swapped for the
                        // rewritten copy; otherwise the flow would publish the old values.
                        activeProfile = migrated
                    }
                }
            }
            _activeProfile.value = activeProfile
        }
    }

    /**
     * Complete onboarding and create first profile.
     */
    suspend fun completeOnboarding(
        pin: String,
        firstChild: ChildProfile
    ) = withContext(Dispatchers.IO) {
        // Hash and store PIN
        val pinResult = pinSecurity.hashPin(pin)

        // Create first child profile
        val profileId = database.childProfileDao().insert(firstChild)
        // The passed profile still carries its unsaved id, so the id returned by insert is copied
        // in before it is published or stored as active.
        val profile = firstChild.copy(id = profileId)

        // Update parent settings
        val currentSettings = _parentSettings.value
        val newSettings = currentSettings.copy(
            parentPinEnabled = true,
            parentPinHash = pinResult.hashBase64,
            parentPinSalt = pinResult.saltBase64,
            parentPinIterations = pinResult.iterations,
            activeChildProfileId = profileId,
            updatedAt = System.currentTimeMillis()
        )
        database.parentSettingsDao().update(newSettings)

        // Update state
        _parentSettings.value = newSettings
        _activeProfile.value = profile
        _isOnboardingRequired.value = false
        _currentMode.value = KidsMode.CHILD
    }

    /**
     * Enter Parent Mode with PIN verification.
     */
    fun enterParentMode(pinInput: String?): Boolean {
        val settings = _parentSettings.value
        // When no PIN is set up, parent mode opens with no check and no attempt is counted.
        if (!settings.parentPinEnabled || settings.parentPinHash.isNullOrBlank() || settings.parentPinSalt.isNullOrBlank()) {
            // If PIN is not configured, allow entering parent mode without verification
            _currentMode.value = KidsMode.PARENT
            return true
        }

        // A blank entry is rejected before the lockout and attempt logic, so it never counts as a
        // failure.
        if (pinInput.isNullOrBlank()) return false

        // Check lockout
        if (settings.lockoutUntilTimestamp > System.currentTimeMillis()) {
            return false
        }

        val isValid = pinSecurity.verifyPin(
            pinInput,
            settings.parentPinHash,
            settings.parentPinSalt,
            settings.parentPinIterations
        )

        if (isValid) {
            _currentMode.value = KidsMode.PARENT
            // Reset failed attempts
            coroutineScope.launch(Dispatchers.IO) {
                // The copy is built from the snapshot read on entry, so a settings change made
                // between entry and this write is overwritten.
                val newSettings = settings.copy(
                    failedPinAttempts = 0,
                    lockoutUntilTimestamp = 0L
                )
                database.parentSettingsDao().update(newSettings)
                _parentSettings.value = newSettings
            }
            return true
        } else {
            recordFailedPinAttempt()
            return false
        }
    }

    /**
     * Counts a wrong PIN from enterParentMode or verifyParentPin. The count is read from and
     * stored in the state flow at once, so wrong PINs entered before the database write lands
     * still each add one.
     */
    private fun recordFailedPinAttempt() {
        // Increment failed attempts; lock out for 30 seconds after 5 failures
        val newSettings = _parentSettings.updateAndGet { settings ->
            // The count is never capped, so every failure from the fifth on starts a fresh
            // 30-second window. For example, going from 4 to 5 attempts sets the lockout to
            // now + 30000 ms; a sixth failure after it ends locks again.
            val newAttempts = settings.failedPinAttempts + 1
            val lockoutTime = if (newAttempts >= 5) {
                System.currentTimeMillis() + 30_000L
            } else {
                // Below five failures the lockout is cleared, not kept.
                0L
            }
            settings.copy(
                failedPinAttempts = newAttempts,
                lockoutUntilTimestamp = lockoutTime
            )
        }
        coroutineScope.launch(Dispatchers.IO) {
            database.parentSettingsDao().update(newSettings)
        }
    }

    /**
     * Exit Parent Mode and return to Child Mode.
     */
    fun exitToChildMode() {
        _currentMode.value = KidsMode.CHILD
    }

    /**
     * Change parent PIN.
     */
    suspend fun setParentPin(newPin: String) = withContext(Dispatchers.IO) {
        // A new salt and hash replace the old ones, and the failure count and lockout are cleared,
        // so a changed PIN starts unlocked.
        val pinResult = pinSecurity.hashPin(newPin)
        val currentSettings = _parentSettings.value
        val newSettings = currentSettings.copy(
            parentPinEnabled = true,
            parentPinHash = pinResult.hashBase64,
            parentPinSalt = pinResult.saltBase64,
            parentPinIterations = pinResult.iterations,
            failedPinAttempts = 0,
            lockoutUntilTimestamp = 0L,
            updatedAt = System.currentTimeMillis()
        )
        database.parentSettingsDao().update(newSettings)
        _parentSettings.value = newSettings
    }

    /**
     * Update parent settings.
     */
    suspend fun updateParentSettings(transform: ParentSettings.() -> ParentSettings) = withContext(Dispatchers.IO) {
        val current = _parentSettings.value
        // The timestamp is set after the transform, so any updatedAt the caller sets is
        // replaced.
        val updated = current.transform().copy(updatedAt = System.currentTimeMillis())
        database.parentSettingsDao().update(updated)
        _parentSettings.value = updated
    }

    /**
     * Switch to a different child profile.
     */
    suspend fun setActiveProfile(profile: ChildProfile) = withContext(Dispatchers.IO) {
        // The flow is updated before the database write, so observers see the new profile even if
        // the write fails.
        _activeProfile.value = profile
        val updated = _parentSettings.value.copy(
            activeChildProfileId = profile.id,
            updatedAt = System.currentTimeMillis()
        )
        database.parentSettingsDao().update(updated)
        _parentSettings.value = updated
    }

    /**
     * Save child profile.
     */
    suspend fun saveChildProfile(profile: ChildProfile): Long = withContext(Dispatchers.IO) {
        // An id of 0 marks a profile not yet stored, so insert assigns the id; any other id
        // updates the existing row.
        val profileId = if (profile.id == 0L) {
            database.childProfileDao().insert(profile)
        } else {
            database.childProfileDao().update(profile)
            profile.id
        }
        // Update active profile if this is the one being edited
        if (_activeProfile.value?.id == profileId || _activeProfile.value == null) {
            _activeProfile.value = profile.copy(id = profileId)
        }
        profileId
    }

    /**
     * Delete child profile.
     */
    suspend fun deleteChildProfile(profileId: Long) = withContext(Dispatchers.IO) {
        database.childProfileDao().deleteById(profileId)
        // If deleted profile was active, switch to first available
        if (_activeProfile.value?.id == profileId) {
            // When no profile is left, this is null and the stored active id is cleared.
            val newActive = database.childProfileDao().getFirst()
            _activeProfile.value = newActive
            // Unlike the other settings writes, updatedAt is left unchanged here.
            val updated = _parentSettings.value.copy(
                activeChildProfileId = newActive?.id
            )
            database.parentSettingsDao().update(updated)
            _parentSettings.value = updated
        }
    }

    /**
     * Record watch history entry.
     */
    suspend fun recordWatchHistory(entry: WatchHistoryEntry): Long = withContext(Dispatchers.IO) {
        database.watchHistoryDao().insert(entry)
    }

    /**
     * Toggle favorite video.
     */
    suspend fun toggleFavorite(
        childId: Long,
        videoId: String,
        title: String?,
        channel: String?,
        thumbnail: String?,
        duration: Long
    ): Boolean = withContext(Dispatchers.IO) {
        val isFav = database.favoriteVideoDao().isFavorite(childId, videoId)
        // The return value is the new state: true means the video was just added, false means it
        // was removed.
        if (!isFav) {
            database.favoriteVideoDao().insert(
                FavoriteVideo(
                    childProfileId = childId,
                    videoId = videoId,
                    videoTitle = title ?: "",
                    channelName = channel ?: "",
                    thumbnailUrl = thumbnail ?: "",
                    durationSeconds = duration
                )
            )
            true
        } else {
            database.favoriteVideoDao().delete(childId, videoId)
            false
        }
    }

    /**
     * Record video decision.
     */
    suspend fun recordDecision(childId: Long, videoId: String, decision: DecisionType): Long = withContext(Dispatchers.IO) {
        database.videoDecisionDao().insert(
            VideoDecision(
                childProfileId = childId,
                videoId = videoId,
                decision = decision
            )
        )
    }

    /**
     * Submit child review request.
     */
    suspend fun submitReviewRequest(request: ChildReviewRequest): Long = withContext(Dispatchers.IO) {
        database.childReviewRequestDao().insert(request)
    }

    /**
     * Record the parent's answer to a review request; an approval also allows the video or the
     * channel for the child who asked.
     */
    suspend fun resolveReviewRequest(request: ChildReviewRequest, status: RequestStatus): Unit = withContext(Dispatchers.IO) {
        database.childReviewRequestDao().update(request.copy(status = status))
        val profile = database.childProfileDao().getById(request.childProfileId) ?: return@withContext
        val updated = when (status) {
            RequestStatus.APPROVED_VIDEO -> profile.copy(
                allowedVideos = (profile.allowedVideos + request.videoId).distinct(),
                blockedVideos = profile.blockedVideos - request.videoId
            )
            RequestStatus.APPROVED_CHANNEL -> profile.copy(
                allowedChannels = (profile.allowedChannels + request.channelId).distinct(),
                blockedChannels = profile.blockedChannels - request.channelId
            )
            else -> return@withContext
        }
        saveChildProfile(updated)
    }

    /**
     * Set channel rule.
     * Also updates active profile's blockedChannels/allowedChannels lists.
     */
    suspend fun setChannelRule(channelId: String, channelName: String, status: ChannelStatus): Unit = withContext(Dispatchers.IO) {
        database.channelRuleDao().insertOrUpdate(
            ChannelRule(
                channelId = channelId,
                channelName = channelName,
                status = status
            )
        )
        // Update active profile's lists
        val profile = _activeProfile.value ?: return@withContext
        val newAllowed = profile.allowedChannels.toMutableList()
        val newBlocked = profile.blockedChannels.toMutableList()
        when (status) {
            ChannelStatus.ALLOWED -> {
                // The contains check keeps duplicates out, and removing the id from the other list
                // keeps a channel from being both allowed and blocked.
                if (!newAllowed.contains(channelId)) newAllowed.add(channelId)
                newBlocked.remove(channelId)
            }
            ChannelStatus.BLOCKED -> {
                if (!newBlocked.contains(channelId)) newBlocked.add(channelId)
                newAllowed.remove(channelId)
            }
            else -> {}
        }
        val updated = profile.copy(
            allowedChannels = newAllowed,
            blockedChannels = newBlocked
        )
        // Saving through saveChildProfile also refreshes the active profile flow with the new
        // lists.
        saveChildProfile(updated)
    }

    /**
     * Verify the parent PIN without changing mode.
     */
    fun verifyParentPin(pinInput: String?): Boolean {
        // Unlike enterParentMode, this does not change the mode; a wrong PIN counts towards the
        // same lockout.
        val settings = _parentSettings.value
        if (!settings.parentPinEnabled || settings.parentPinHash.isNullOrBlank() || settings.parentPinSalt.isNullOrBlank()) {
            // If PIN is not configured, allow access without verification
            return true
        }
        if (pinInput.isNullOrBlank()) return false
        if (settings.lockoutUntilTimestamp > System.currentTimeMillis()) {
            return false
        }
        return pinSecurity.verifyPin(
            pinInput,
            settings.parentPinHash,
            settings.parentPinSalt,
            settings.parentPinIterations
        ).also { if (!it) recordFailedPinAttempt() }
    }

    /**
     * Follow a channel.
     */
    suspend fun followChannel(childId: Long, channelId: String, channelName: String, avatarUrl: String = "") = withContext(Dispatchers.IO) {
        database.followedChannelDao().follow(
            FollowedChannel(
                childProfileId = childId,
                channelId = channelId,
                channelName = channelName,
                avatarUrl = avatarUrl
            )
        )
    }

    /**
     * Unfollow a channel.
     */
    suspend fun unfollowChannel(childId: Long, channelId: String): Unit = withContext(Dispatchers.IO) {
        database.followedChannelDao().unfollow(childId, channelId)
    }

    /**
     * Check if a channel is followed.
     */
    fun isChannelFollowed(childId: Long, channelId: String): Flow<Boolean> {
        return database.followedChannelDao().isFollowedFlow(childId, channelId)
    }

    /**
     * Get followed channels for a child profile.
     */
    fun getFollowedChannels(childId: Long): Flow<List<FollowedChannel>> {
        return database.followedChannelDao().getFollowedChannels(childId)
    }

    /**
     * Get the watch history of a child profile, newest first.
     */
    fun getWatchHistory(childId: Long): Flow<List<WatchHistoryEntry>> {
        return database.watchHistoryDao().getHistoryForChild(childId)
    }

    /**
     * Get watched video IDs for a child profile.
     */
    fun getWatchedVideoIdsFlow(childId: Long): Flow<List<String>> {
        return database.watchHistoryDao().getWatchedVideoIdsFlow(childId)
    }
}
