package com.obbetra.hisnkids.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obbetra.hisnkids.backup.CloudBackupManager
import com.obbetra.hisnkids.kids.manager.KidsModeManager
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.kids.model.ParentSettings
import com.obbetra.hisnkids.ui.components.ChildTab
import com.obbetra.hisnkids.util.AppLog
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

// Top-level screens
sealed class CurrentScreen {
    object Splash : CurrentScreen()
    object Onboarding : CurrentScreen()
    object PinSetup : CurrentScreen()          // PIN selection
    object ChildMain : CurrentScreen()
    object ParentLock : CurrentScreen()
    object ParentDashboard : CurrentScreen()
    object ManageChildren : CurrentScreen()
    object ParentSettings : CurrentScreen()
    object TimeAllocation : CurrentScreen()
    object ParentSections : CurrentScreen()    // manage daily sections at the parent level
    object ParentLogs : CurrentScreen()
    object AppearanceSettings : CurrentScreen()
    object AllMediaLibrary : CurrentScreen()
    object ParentAudioManager : CurrentScreen()
}

/**
 * Exposes the mode manager's state flows and keeps its own screen and tab state; every screen
 * change goes through this class.
 */
class MainViewModel : ViewModel() {
    val modeManager = KidsHisnApp.modeManager
    val cloudBackupManager = KidsHisnApp.cloudBackupManager

    val currentMode: StateFlow<AppMode>           = modeManager.currentMode
    val activeChild: StateFlow<ChildProfile?>     = modeManager.activeChild
    val allChildren: StateFlow<List<ChildProfile>> = modeManager.allChildren
    val parentSettings: StateFlow<ParentSettings?> = modeManager.parentSettings

    private val _currentChildTab = MutableStateFlow<ChildTab>(ChildTab.HOME)
    val currentChildTab: StateFlow<ChildTab> = _currentChildTab

    // Initial screen determined by state
    private val _currentScreen = MutableStateFlow<CurrentScreen>(CurrentScreen.Splash)
    val currentScreen: StateFlow<CurrentScreen> = _currentScreen

    // Channel shared notes
    fun getChannelNotes(channelId: String): Flow<List<ChannelNote>> = modeManager.getChannelNotes(channelId)

    // Active profile for follow management
    val activeProfile: StateFlow<ChildProfile?> = activeChild

    /**
     * 6 h = 6 × 60 × 60 × 1000 = 21,600,000 ms, compared against the elapsed time since the stored
     * last-backup timestamp.
     */
    private val PERIODIC_BACKUP_INTERVAL_MS = 6 * 60 * 60 * 1000L // 6 hours

    /** Backs up to the configured e-mail when the interval has elapsed, or always when [force] is set. */
    fun performPeriodicBackupIfDue(force: Boolean) {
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
                val settings = modeManager.parentSettings.value
                modeManager.updateParentSettings { it.copy(backupEmail = backupEmail) }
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
}
