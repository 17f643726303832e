/*
 * Drives MainViewModel through its jobs and rules, stepping the main looper by hand: work on
 * viewModelScope only advances when idleUntil idles it. Each test builds a model with viewModel or
 * loadedViewModel, waits on its state flows, and then checks screens, feeds, stream details and
 * policy decisions. Settings changes go through the KidsModeManager so the model reacts to them.
 * The shared StandIns servers run for the whole class. tearDown cancels the last model's scope and
 * resets the platform URL property, which some tests point at an unreachable address.
 */
package com.obbetra.hisnkids.ui

import android.app.Application
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.obbetra.hisnkids.StandIns
import com.obbetra.hisnkids.backup.CloudBackupManager
import com.obbetra.hisnkids.data.KidsDatabase
import com.obbetra.hisnkids.extractor.NewPipeVideoPlatformRepository
import com.obbetra.hisnkids.extractor.model.VideoSummary
import com.obbetra.hisnkids.kids.manager.KidsModeManager
import com.obbetra.hisnkids.kids.manager.WatchTimeManager
import com.obbetra.hisnkids.kids.manager.freshKidsModeManager
import com.obbetra.hisnkids.kids.manager.onboardedKidsModeManager
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.kids.model.DecisionType
import com.obbetra.hisnkids.kids.model.KidsMode
import com.obbetra.hisnkids.kids.policy.KidsContentPolicy
import com.obbetra.hisnkids.kids.policy.PolicyDecision
import com.obbetra.hisnkids.kids.recommendation.KidsRecommendationEngine
import com.obbetra.hisnkids.playback.OfflineVideoManager
import java.time.Duration
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * MainViewModel as MainActivity builds it, from the parts HisnApp makes: the real KidsModeManager and
 * database, the repository against the video platform stand-in, the backup and update stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MainViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Holds the last model built so tearDown can cancel its scope; it stays null when a test built
     * none.
     */
    private var vm: MainViewModel? = null

    /**
     * The content policy is built once and shared by the model and the recommendation engine, so
     * both judge videos against the same manager.
     */
    private fun viewModel(manager: KidsModeManager = onboardedKidsModeManager(CHILD)): MainViewModel {
        val database = KidsDatabase.getInstance(app)
        val contentPolicy = KidsContentPolicy(manager)
        return MainViewModel(
            modeManager = manager,
            contentPolicy = contentPolicy,
            videoRepository = NewPipeVideoPlatformRepository(),
            recommendationEngine = KidsRecommendationEngine(contentPolicy),
            watchTimeManager = WatchTimeManager(app),
            offlineVideoManager = OfflineVideoManager(app, database.offlineVideoDao()),
            cloudBackupManager = CloudBackupManager(database),
        ).also { vm = it }
    }

    /** Runs the main looper (viewModelScope's dispatcher) until [done] holds, for at most 30 s. */
    private fun idleUntil(done: () -> Boolean) {
        // The deadline is checked before each idle, so a condition that never holds fails with an
        // IllegalStateException after 30 s instead of hanging the run.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // idle runs every task due on the main looper; the short sleep lets work on other
            // threads finish and post its results back.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * Runs a suspend call on the test thread and fails with a timeout after 10 s rather than
     * blocking forever.
     */
    private fun <T> await(block: suspend () -> T): T = runBlocking { withTimeout(10_000) { block() } }

    /** The view model with its first home feed loaded. */
    private fun loadedViewModel(manager: KidsModeManager = onboardedKidsModeManager(CHILD)) =
        viewModel(manager).also { m -> idleUntil { !m.isLoadingHome.value } }

    /**
     * Every summary claims 600 seconds and the first channel unless a test passes another one, so
     * mostly the id and title decide what the policy sees.
     */
    private fun summary(id: String, title: String, channelId: String? = SABEEL, channelName: String? = "قناة السبيل") =
        VideoSummary(id, title, channelId, channelName, durationSeconds = 600)

    private fun MainViewModel.open(video: VideoSummary): MainViewModel {
        selectVideo(video)
        // Waits until the player screen shows this exact video and the load has settled one way:
        // details loaded, blocked, unavailable, failed, or a decision other than ALLOW. The
        // assertions after open then never see a half-finished load.
        idleUntil {
            (currentScreen.value as? CurrentScreen.VideoPlayer)?.video == video && (selectedStreamDetails.value != null ||
                streamBlocked.value || streamUnavailable.value || streamLoadFailed.value ||
                currentEvaluation.value.decision != PolicyDecision.ALLOW)
        }
        return this
    }

    @After
    fun tearDown() {
        // Cancelling the scope stops this model's coroutines, including collectors that a test
        // launched in it.
        vm?.viewModelScope?.cancel()
        // Restores the platform URL, which the retry and fallback tests point at an address that
        // cannot answer.
        System.setProperty("hisnkids.platform.url", standIns.platformUrl)
    }

    // ── Jobs ─────────────────────────────────────────────────────────────────

    @Test
    fun startGoesToOnboardingAndCompletingItGoesToTheChildScreen() {
        val model = viewModel(freshKidsModeManager())
        // A fresh manager has no PIN and no child, so the model must start on Onboarding.
        idleUntil { model.currentScreen.value == CurrentScreen.Onboarding }
        model.completeOnboarding("1234", CHILD)
        idleUntil { model.currentScreen.value == CurrentScreen.ChildMain }
        assertEquals("Sara", model.activeProfile.value?.name)
        assertFalse(model.isOnboardingRequired.value)
    }

    @Test
    fun homeFeedIsFilteredAndVerifiedAndLoadingMoreAddsOnlyNewVideos() {
        val model = loadedViewModel()
        val first = model.homeVideos.value.map { it.id }
        assertEquals("sbAbtal0001", first.first()) // top hit of the 6-8 group's first query
        assertTrue(first.size >= 12)
        // Policy and play-time checks drop horror, live, age-restricted, private and Shorts.
        assertTrue(first.none { it in setOf("swRuub00001", "rwLive00001", "swKhassa001", "swPrivat001", "sbShort0001") })
        assertNull(model.homeErrorMessage.value)

        model.loadMoreHome()
        idleUntil { !model.isLoadingMore.value }
        val all = model.homeVideos.value.map { it.id }
        // loadMoreHome appends: the first page stays as a prefix, the list grows, and equal list
        // and set sizes prove no video appears twice.
        assertEquals(first, all.take(first.size))
        assertTrue(all.size > first.size)
        assertEquals(all.size, all.toSet().size)
    }

    @Test
    fun openChannelAndLoadItsNextPage() {
        val model = loadedViewModel()
        model.openChannel(SABEEL, "قناة السبيل")
        assertEquals(CurrentScreen.Channel(SABEEL, "قناة السبيل"), model.currentScreen.value)
        // Opening a channel switches the screen at once, but its videos arrive later, so the test
        // waits for the loading flag to drop.
        idleUntil { !model.isLoadingChannel.value }
        val first = model.channelVideos.value.map { it.id }
        assertTrue(first.isNotEmpty())

        model.loadMoreChannelVideos(SABEEL, "قناة السبيل")
        // Two waits: first for the next page to arrive, then for the loading flag, so the prefix
        // check sees the final list.
        idleUntil { model.channelVideos.value.size > first.size }
        idleUntil { !model.isLoadingMoreChannel.value }
        assertEquals(first, model.channelVideos.value.map { it.id }.take(first.size))
    }

    @Test
    fun selectingAVideoLoadsItsStreamOrSetsBlockedAndUnavailable() {
        val model = loadedViewModel()
        model.open(summary("sbAnbiya001", "قصص الأنبياء للأطفال - قصة نوح عليه السلام"))
        assertEquals(PolicyDecision.ALLOW, model.currentEvaluation.value.decision)
        assertEquals("sbAnbiya001", model.selectedStreamDetails.value?.videoId)

        // A title the policy rejects gets a BLOCK decision and no stream details.
        model.open(summary("tocaBoca001", "Toca Boca World new house"))
        assertEquals(PolicyDecision.BLOCK, model.currentEvaluation.value.decision)
        assertNull(model.selectedStreamDetails.value)

        // An id the server does not know sets streamUnavailable instead of a load failure.
        model.open(summary("zzzzzzzzzzz", "قصة للأطفال"))
        assertTrue(model.streamUnavailable.value)
    }

    @Test
    fun retryLoadsTheStreamAfterAFailure() {
        val model = loadedViewModel()
        model.streamCache.remove("sbAnbiya002") // verified (and cached) by the home feed
        // The load goes to an address that cannot answer, so open settles with streamLoadFailed.
        System.setProperty("hisnkids.platform.url", "http://127.0.0.1:1")
        model.open(summary("sbAnbiya002", "قصص الأنبياء للأطفال - قصة يونس والحوت"))
        assertTrue(model.streamLoadFailed.value)

        System.setProperty("hisnkids.platform.url", standIns.platformUrl)
        // retryStreamLoad loads again once the property points back at the servers, and success
        // clears the failure flag.
        model.retryStreamLoad()
        idleUntil { model.selectedStreamDetails.value != null }
        assertFalse(model.streamLoadFailed.value)
    }

    @Test
    fun favouriteFeedbackReviewRequestAndFollow() {
        val model = loadedViewModel()
        val video = summary("sbSahaba001", "قصص الصحابة للأطفال - أبو بكر الصديق")
        val childId = model.activeProfile.value!!.id
        val db = model.modeManager.database
        val favourites = model.favorites
        val followed = model.followedChannels
        // These collectors run in viewModelScope, which tearDown cancels, and keep both flows
        // collected while the test polls their value.
        model.viewModelScope.launch { favourites.collect {} }
        model.viewModelScope.launch { followed.collect {} }

        model.toggleFavorite(video)
        idleUntil { model.isCurrentFavorite.value && favourites.value.any { it.videoId == video.id } }
        // Feedback and the review request are checked in the database below, both tied to the
        // active child's id.
        model.recordFeedback(video, DecisionType.BLOCK)
        model.submitReviewRequest(video)
        model.followChannel(SABEEL, "قناة السبيل")
        idleUntil { followed.value.any { it.channelId == SABEEL } }
        assertEquals(DecisionType.BLOCK, await { db.videoDecisionDao().getDecision(video.id, childId) }?.decision)
        // Waits for the first non-empty emission; single then fails if more than one request was
        // stored.
        val request = await { db.childReviewRequestDao().getAllRequests().first { it.isNotEmpty() } }.single()
        assertEquals(childId to video.id, request.childProfileId to request.videoId)
        assertTrue(await { model.isChannelFollowed(SABEEL).first() })

        model.unfollowChannel(SABEEL)
        idleUntil { followed.value.isEmpty() }
    }

    @Test
    fun theParentsVideoDecisionsReevaluateTheOpenVideo() {
        val model = loadedViewModel()
        val video = summary("swAlghaz001", "ألغاز للأطفال - ألغاز ذكاء ممتعة", SMALL_WORLD, "عالم الصغار التعليمي")
        model.open(video)
        assertEquals(PolicyDecision.ALLOW, model.currentEvaluation.value.decision)
        // Blocking the open video re-evaluates it to BLOCK. Allowing it turns the decision back to
        // ALLOW, with the id as the profile's only allowed video.
        model.blockVideo(video.id)
        idleUntil { model.currentEvaluation.value.decision == PolicyDecision.BLOCK }
        assertTrue(video.id in model.activeProfile.value!!.blockedVideos)
        model.allowVideo(video.id)
        idleUntil { model.currentEvaluation.value.decision == PolicyDecision.ALLOW }
        assertEquals(listOf(video.id), model.activeProfile.value!!.allowedVideos)
    }

    @Test
    fun parentModeNeedsThePinAndLeavingItBacksUp() {
        val manager = onboardedKidsModeManager(CHILD)
        val model = loadedViewModel(manager)
        await { manager.updateParentSettings { copy(backupEmail = EMAIL) } } // after the start's backup check

        // A wrong PIN returns false and keeps the child screen.
        assertFalse(model.enterParentMode("0000"))
        assertEquals(CurrentScreen.ChildMain, model.currentScreen.value)
        assertTrue(model.enterParentMode("1234"))
        assertEquals(CurrentScreen.ParentDashboard, model.currentScreen.value)
        // Leaving parent mode returns to the child screen and mode, and with a backup email set it
        // leads to a backup, seen as a non-zero timestamp.
        model.exitParentMode()
        assertEquals(CurrentScreen.ChildMain, model.currentScreen.value)
        assertEquals(KidsMode.CHILD, model.currentMode.value)
        idleUntil { manager.parentSettings.value.lastBackupTimestamp > 0 }
    }

    @Test
    fun updateAndBackupChecksRunAtStartThenOnTheirIntervals() {
        val manager = onboardedKidsModeManager(CHILD)
        await { manager.updateParentSettings { copy(backupEmail = EMAIL) } }
        val model = loadedViewModel(manager)
        // Both start checks must have run: an update was found and a backup was stamped.
        idleUntil { model.updateInfo.value != null && manager.parentSettings.value.lastBackupTimestamp > 0 }
        model.dismissUpdate()
        val first = manager.parentSettings.value.lastBackupTimestamp

        // Half an hour on, neither the 2 h update nor the 6 h backup interval has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30))
        assertNull(model.updateInfo.value)
        assertEquals(first, manager.parentSettings.value.lastBackupTimestamp)

        // A backup older than six hours is due at the next tick; a parent login checks for updates.
        await { manager.updateParentSettings { copy(lastBackupTimestamp = first - 7 * 3_600_000L) } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30))
        idleUntil { manager.parentSettings.value.lastBackupTimestamp > first }
        model.enterParentMode("1234")
        idleUntil { model.updateInfo.value != null }
    }

    // ── Rules ────────────────────────────────────────────────────────────────

    @Test
    fun fallbackSeedsShowWhenNothingPasses() {
        // With the platform unreachable, nothing passes and the home feed falls back to a fixed
        // list of 8 videos with a set first id.
        System.setProperty("hisnkids.platform.url", "http://127.0.0.1:1")
        val model = loadedViewModel()
        assertEquals("SMDEeb5qhBc", model.homeVideos.value.first().id)
        assertEquals(8, model.homeVideos.value.size)
    }

    @Test
    fun streamCacheServesDetailsForTwentyMinutes() {
        val model = loadedViewModel()
        model.open(summary("sbAkhlaq001", "قصص أخلاقية للأطفال - الصدق منجاة"))
        val details = model.selectedStreamDetails.value!!
        assertEquals(details, model.cachedStream("sbAkhlaq001"))
        // Entries are pairs of store time and details, so backdating them tests the age limit. An
        // entry 19 * 60_000 = 1_140_000 ms old still hits, while one 20 * 60_000 = 1_200_000 ms
        // old has expired by the time it is read.
        model.streamCache["sbAkhlaq001"] = System.currentTimeMillis() - 19 * 60_000L to details
        assertEquals(details, model.cachedStream("sbAkhlaq001"))
        model.streamCache["sbAkhlaq001"] = System.currentTimeMillis() - 20 * 60_000L to details
        assertNull(model.cachedStream("sbAkhlaq001"))
    }

    @Test
    fun playTimeCheckBlocksWhatTheSharedLinkPlaceholderHid() {
        // The placeholder title passes the policy; the real title (horror) does not.
        val model = loadedViewModel()
        // The block arrives only after the details are fetched, so the test waits on
        // streamBlocked, and no details are kept for the blocked video.
        model.openYouTubeUrl("https://www.youtube.com/watch?v=swRuub00001")
        idleUntil { model.streamBlocked.value }
        assertEquals(PolicyDecision.BLOCK, model.currentEvaluation.value.decision)
        assertNull(model.selectedStreamDetails.value)
    }

    @Test
    fun closingThePlayerReturnsToTheChannel() {
        val model = loadedViewModel()
        model.openChannel(SABEEL, "قناة السبيل")
        model.open(summary("sbAnbiya003", "قصص الأنبياء للصغار - سفينة نوح والحيوانات"))
        // closePlayer must go back to the channel screen the video was opened from, not to the
        // home screen.
        model.closePlayer()
        assertEquals(CurrentScreen.Channel(SABEEL, "قناة السبيل"), model.currentScreen.value)
    }

    /**
     * The servers are shared by every test in the class: started once before the first test and
     * stopped after the last.
     */
    companion object {
        private const val SABEEL = "UCAlSabeelKidsChannel001"
        private const val SMALL_WORLD = "UCSmallWorldLearning0003"
        private const val EMAIL = "parent@example.com"
        private val CHILD = ChildProfile(name = "Sara", birthYear = 2019)
        private val standIns = StandIns()

        @JvmStatic @BeforeClass fun startServers() = standIns.start()
        @JvmStatic @AfterClass fun stopServers() = standIns.stop()
    }
}
