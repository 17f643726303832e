/*
 * Drives KidsModeManager under Robolectric against its own database and covers onboarding, PIN
 * entry and lockout, child profiles, channels, watch history, decisions, review requests and
 * settings, plus WatchTimeManager usage limits. Each test builds a manager with a helper and calls
 * its suspending methods inside await. It then checks both the manager's state flows and the rows
 * read back through the DAOs, so a change must keep the in-memory values and the stored ones in
 * step. Several tests construct a second KidsModeManager over the same database to confirm that
 * startup reads what was stored.
 */
package com.obbetra.hisnkids.kids.manager

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.obbetra.hisnkids.kids.model.ChannelStatus
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.kids.model.ChildReviewRequest
import com.obbetra.hisnkids.kids.model.DecisionType
import com.obbetra.hisnkids.kids.model.KidsMode
import com.obbetra.hisnkids.kids.model.ParentSettings
import com.obbetra.hisnkids.kids.model.RequestStatus
import com.obbetra.hisnkids.kids.model.WatchHistoryEntry
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KidsModeManagerTest {

    /**
     * Runs a suspending block on the test thread and cancels it with a timeout after 10 seconds,
     * so a flow that never emits the awaited value ends the test instead of hanging it.
     */
    private fun <T> await(block: suspend () -> T): T = runBlocking { withTimeout(10_000) { block() } }

    /**
     * Suspends until parentSettings emits a value matching check; used where a write may land
     * after the call that caused it has returned.
     */
    private fun KidsModeManager.awaitSettings(check: (ParentSettings) -> Boolean) =
        await { parentSettings.first(check) }

    @Test
    fun firstStartStoresDefaultsAndOnboardingStoresPinAndFirstChild() {
        // On a fresh manager the settings row already exists with the PIN off, before any
        // onboarding call.
        val manager = freshKidsModeManager()
        val dao = manager.database.parentSettingsDao()
        val defaults = await { dao.getSettings() }
        assertNotNull(defaults)
        assertFalse(defaults!!.parentPinEnabled)

        // completeOnboarding takes the PIN and the first child together; afterwards the stored row
        // holds a PIN hash and points at the child's generated id.
        await { manager.completeOnboarding("1234", ChildProfile(name = "Sara")) }

        assertFalse(manager.isOnboardingRequired.value)
        val child = manager.activeProfile.value!!
        assertEquals("Sara", child.name)
        val stored = await { dao.getSettings() }!!
        assertTrue(stored.parentPinEnabled)
        assertNotNull(stored.parentPinHash)
        assertEquals(child.id, stored.activeChildProfileId)
    }

    @Test
    fun enterParentModeWithPinExitAndChangePin() {
        // The assertions here and in later tests expect onboardedKidsModeManager to leave PIN 1234
        // set and Sara active.
        val manager = onboardedKidsModeManager()
        // A wrong PIN keeps CHILD mode and raises failedPinAttempts to 1, and the right PIN resets
        // it to 0; both counts are awaited rather than read directly.
        assertFalse(manager.enterParentMode("0000"))
        assertEquals(KidsMode.CHILD, manager.currentMode.value)
        manager.awaitSettings { it.failedPinAttempts == 1 }

        assertTrue(manager.enterParentMode("1234"))
        assertTrue(manager.isParentMode())
        manager.awaitSettings { it.failedPinAttempts == 0 }
        manager.exitToChildMode()
        assertTrue(manager.isChildMode())

        // After setParentPin the old PIN no longer verifies and the new one opens parent mode.
        await { manager.setParentPin("5678") }
        assertFalse(manager.verifyParentPin("1234"))
        assertTrue(manager.enterParentMode("5678"))
    }

    @Test
    fun fiveWrongPinsLockParentModeFor30Seconds() {
        val manager = onboardedKidsModeManager()
        // A blank entry is refused without counting.
        assertFalse(manager.enterParentMode(" "))
        // Wrong PINs in quick succession, through either check, each count.
        for (attempt in 1..5) {
            // Odd attempts go through enterParentMode and even ones through verifyParentPin, so
            // attempts 1, 3, 5 and 2, 4 must share one counter that reaches 5.
            assertFalse(if (attempt % 2 == 0) manager.verifyParentPin("9999") else manager.enterParentMode("9999"))
        }
        // Unlike the awaits above, the count and lockout are read straight from
        // parentSettings.value, so the fifth failure must update the in-memory settings before the
        // call returns.
        assertEquals(5, manager.parentSettings.value.failedPinAttempts)
        val lockedUntil = manager.parentSettings.value.lockoutUntilTimestamp
        // The lockout end must lie 25 to 30 seconds ahead of now; the 5-second margin allows for
        // the time spent on the five attempts.
        assertTrue(lockedUntil - System.currentTimeMillis() in 25_000..30_000)
        // The stored row must carry the same lockout timestamp as the in-memory settings.
        assertEquals(lockedUntil, await {
            manager.database.parentSettingsDao().getSettingsFlow().first { it?.failedPinAttempts == 5 }
        }!!.lockoutUntilTimestamp)
        // While locked even the right PIN is refused.
        assertFalse(manager.enterParentMode("1234"))
        assertFalse(manager.verifyParentPin("1234"))

        // Once the lockout has passed the right PIN opens parent mode and clears the count.
        await { manager.updateParentSettings { copy(lockoutUntilTimestamp = System.currentTimeMillis() - 1) } }
        assertTrue(manager.enterParentMode("1234"))
        // A successful entry clears both the count and the lockout timestamp to 0.
        manager.awaitSettings { it.failedPinAttempts == 0 && it.lockoutUntilTimestamp == 0L }
    }

    @Test
    fun onboardingIsRequiredUntilPinAndChildExistAndFollowsTheDatabaseOnRestart() {
        val manager = onboardedKidsModeManager()
        // A second manager over the same database starts from what was stored.
        val restarted = KidsModeManager(manager.database)
        val active = await { restarted.activeProfile.first { it != null } }
        assertEquals("Sara", active!!.name)
        assertFalse(restarted.isOnboardingRequired.value)

        // With the PIN set but no child left, the next start asks for onboarding again.
        await { manager.deleteChildProfile(active.id) }
        val emptied = KidsModeManager(manager.database)
        // isOnboardingRequired is awaited because the new manager derives it from the database
        // after construction; true here shows a stored PIN alone is not enough.
        assertTrue(await { emptied.isOnboardingRequired.first { it } })
        assertNull(emptied.activeProfile.value)
    }

    @Test
    fun addEditSwitchAndDeleteChildProfiles() {
        val manager = onboardedKidsModeManager()
        val sara = manager.activeProfile.value!!
        // Saving a profile with the default id inserts it and returns the new id without changing
        // the active child.
        val omarId = await { manager.saveChildProfile(ChildProfile(name = "Omar")) }
        assertEquals(sara.id, manager.activeProfile.value!!.id)

        // Saving with an existing id updates that row in place, so the list still has two entries.
        await { manager.saveChildProfile(ChildProfile(id = omarId, name = "Omar A.")) }
        // The expected order follows creation, Sara then Omar A., which is not alphabetical.
        assertEquals(listOf("Sara", "Omar A."), await { manager.allProfiles.first() }.map { it.name })

        val omar = await { manager.database.childProfileDao().getById(omarId) }!!
        // setActiveProfile must update both the activeProfile flow and the stored
        // activeChildProfileId.
        await { manager.setActiveProfile(omar) }
        assertEquals(omarId, manager.activeProfile.value!!.id)
        assertEquals(omarId, await { manager.database.parentSettingsDao().getSettings() }!!.activeChildProfileId)

        // Deleting the active child makes the first remaining one active.
        await { manager.deleteChildProfile(omarId) }
        // Both the flow and parentSettings must show the fallback as soon as deleteChildProfile
        // returns.
        assertEquals(sara.id, manager.activeProfile.value!!.id)
        assertEquals(sara.id, manager.parentSettings.value.activeChildProfileId)
        assertEquals(listOf("Sara"), await { manager.allProfiles.first() }.map { it.name })
    }

    @Test
    fun aStoredActiveIdWithoutItsProfileFallsBackToTheFirstProfile() {
        val manager = onboardedKidsModeManager()
        await { manager.saveChildProfile(ChildProfile(name = "Omar")) }
        // Id 999 matches no row, so on restart the manager must fall back to the first profile,
        // Sara, rather than leave none active.
        await { manager.updateParentSettings { copy(activeChildProfileId = 999L) } }
        val restarted = KidsModeManager(manager.database)
        assertEquals("Sara", await { restarted.activeProfile.first { it != null } }!!.name)
    }

    @Test
    fun followAndUnfollowAChannel() {
        val manager = onboardedKidsModeManager()
        val id = manager.activeProfile.value!!.id
        // Following the same channel twice keeps one row, and the second call, without an avatar
        // URL, must not erase the stored one.
        await { manager.followChannel(id, "UC1", "Channel One", "https://img/a.png") }
        await { manager.followChannel(id, "UC1", "Channel One") }
        assertEquals(listOf("https://img/a.png"), await { manager.getFollowedChannels(id).first() }.map { it.avatarUrl })
        assertTrue(await { manager.isChannelFollowed(id, "UC1").first() })
        await { manager.unfollowChannel(id, "UC1") }
        assertFalse(await { manager.isChannelFollowed(id, "UC1").first() })
    }

    @Test
    fun recordWatchHistoryAndReadBackWatchedIds() {
        val manager = onboardedKidsModeManager()
        val id = manager.activeProfile.value!!.id
        // v1 is recorded twice; the watched ids are compared as a set, while the history query at
        // the end expects all three entries as separate rows.
        for (video in listOf("v1", "v2", "v1")) {
            await { manager.recordWatchHistory(WatchHistoryEntry(childProfileId = id, videoId = video, videoTitle = "t", channelName = "c", watchedDurationSeconds = 30)) }
        }
        // An entry for the next child id must not appear in this child's watched ids or history.
        await { manager.recordWatchHistory(WatchHistoryEntry(childProfileId = id + 1, videoId = "v3", videoTitle = "t", channelName = "c", watchedDurationSeconds = 30)) }
        assertEquals(setOf("v1", "v2"), await { manager.getWatchedVideoIdsFlow(id).first() }.toSet())
        assertEquals(3, await { manager.database.watchHistoryDao().getHistoryForChild(id).first() }.size)
    }

    @Test
    fun allowOrBlockAChannel() {
        val manager = onboardedKidsModeManager()
        // setChannelRule acts on the active profile: ALLOWED adds the id to allowedChannels, and
        // BLOCKED afterwards moves it to blockedChannels and changes the single stored rule rather
        // than adding a second.
        await { manager.setChannelRule("UC1", "One", ChannelStatus.ALLOWED) }
        assertEquals(listOf("UC1"), manager.activeProfile.value!!.allowedChannels)
        await { manager.setChannelRule("UC1", "One", ChannelStatus.BLOCKED) }
        val profile = await { manager.database.childProfileDao().getById(manager.activeProfile.value!!.id) }!!
        assertEquals(emptyList<String>(), profile.allowedChannels)
        assertEquals(listOf("UC1"), profile.blockedChannels)
        assertEquals(ChannelStatus.BLOCKED, await { manager.allChannelRules.first() }.single().status)
    }

    @Test
    fun recordLikeAndDislike() {
        val manager = onboardedKidsModeManager()
        val id = manager.activeProfile.value!!.id
        val dao = manager.database.videoDecisionDao()
        await { manager.recordDecision(id, "v1", DecisionType.ALLOW) }
        await { manager.recordDecision(id, "v2", DecisionType.ALLOW) }
        // A second decision on the same video replaces the first.
        await { manager.recordDecision(id, "v1", DecisionType.BLOCK) }
        assertEquals(DecisionType.BLOCK, await { dao.getDecision("v1", id) }!!.decision)
        assertEquals(listOf("v2"), await { dao.getDecisionsByType(id, DecisionType.ALLOW) }.map { it.videoId })
        // getAllBlocked takes no child id; only v1 qualifies because its later BLOCK replaced the
        // earlier ALLOW.
        assertEquals(listOf("v1"), await { dao.getAllBlocked() }.map { it.videoId })
    }

    @Test
    fun submitAReviewRequestListItAndRecordTheOutcome() {
        val manager = onboardedKidsModeManager()
        val child = manager.activeProfile.value!!
        val request = ChildReviewRequest(childProfileId = child.id, childName = child.name, videoId = "v1", videoTitle = "T", channelId = "UC9")
        // A submitted request starts as PENDING and is counted by the pending-count flow.
        await { manager.submitReviewRequest(request) }
        val pending = await { manager.allReviewRequests.first() }.single()
        assertEquals(RequestStatus.PENDING, pending.status)
        assertEquals(1, await { manager.database.childReviewRequestDao().getPendingCountFlow().first() })

        // The same PENDING object is passed to each resolution; APPROVED_VIDEO adds the request's
        // video id to allowedVideos, and APPROVED_CHANNEL adds its channelId to allowedChannels.
        await { manager.resolveReviewRequest(pending, RequestStatus.APPROVED_VIDEO) }
        assertEquals(RequestStatus.APPROVED_VIDEO, await { manager.allReviewRequests.first() }.single().status)
        assertEquals(listOf("v1"), manager.activeProfile.value!!.allowedVideos)
        await { manager.resolveReviewRequest(pending, RequestStatus.APPROVED_CHANNEL) }
        assertEquals(listOf("UC9"), await { manager.database.childProfileDao().getById(child.id) }!!.allowedChannels)
        // A rejection records the status only.
        await { manager.resolveReviewRequest(pending, RequestStatus.REJECTED) }
        // After the rejection no request is pending and the allowed channels are unchanged.
        assertEquals(0, await { manager.database.childReviewRequestDao().getPendingCountFlow().first() })
        assertEquals(listOf("UC9"), manager.activeProfile.value!!.allowedChannels)
    }

    @Test
    fun parentSettingsUpdatesReachParentSettings() {
        val manager = onboardedKidsModeManager()
        // The update lambda runs as a copy of the current settings, so fields it does not name,
        // such as parentPinEnabled, keep their values; the loop checks the flow and the stored row
        // alike.
        await { manager.updateParentSettings { copy(nightModeEnabled = false, maxBrightnessPercent = 30, eyeWarmFilterEnabled = false) } }
        for (settings in listOf(manager.parentSettings.value, await { manager.database.parentSettingsDao().getSettings() }!!)) {
            assertFalse(settings.nightModeEnabled)
            assertEquals(30, settings.maxBrightnessPercent)
            assertFalse(settings.eyeWarmFilterEnabled)
            assertTrue(settings.parentPinEnabled)
        }
    }

    @Test
    fun watchTimeUsageLimitAndReset() {
        // WatchTimeManager is built from the application context alone, apart from any
        // KidsModeManager or database.
        val watchTime = WatchTimeManager(ApplicationProvider.getApplicationContext())
        val child = ChildProfile(id = 7, name = "Sara", dailyWatchLimitMinutes = 1)
        // With a 1-minute limit, 59 of 60 seconds used still reports 1 minute remaining, so the
        // leftover second rounds up.
        watchTime.addPlayedSeconds(child, 59)
        assertTrue(watchTime.canStartNewVideo())
        assertEquals(1, watchTime.summary.value.remainingMinutesToday)
        // Called without a count, addPlayedSeconds adds one second, since usedSecondsToday reads
        // 60 afterwards; reaching exactly the limit counts as exceeded.
        watchTime.addPlayedSeconds(child)
        assertEquals(60L, watchTime.usedSecondsToday(7))
        assertTrue(watchTime.summary.value.isTimeExceeded)
        assertFalse(watchTime.canStartNewVideo())
        // Usage is per child.
        assertEquals(0L, watchTime.usedSecondsToday(8))

        // resetTodayUsage sets the child's count back to 0 and allows new videos again.
        watchTime.resetTodayUsage(child)
        assertEquals(0L, watchTime.usedSecondsToday(7))
        assertTrue(watchTime.canStartNewVideo())
        // A limit of zero means unlimited.
        watchTime.addPlayedSeconds(child.copy(dailyWatchLimitMinutes = 0), 100_000)
        assertEquals(-1, watchTime.summary.value.dailyLimitMinutes)
        assertTrue(watchTime.canStartNewVideo())
    }
}
