/*
 * Drives the child's player and offline library screens through their buttons and checks the
 * effects on the real HisnPlayer, the view model's state and the app database. Each test composes
 * a small router over vm.currentScreen, opens a video with play(), then acts on Compose nodes and
 * waits with idleUntil, which advances the Compose clock and the main looper together until a
 * condition holds. The view model is built lazily, so a test can change the hisnkids.platform.url
 * property first. tearDown cancels the view model's scope, releases the player, zeroes the shared
 * eye-break counter and points the property back at the class's StandIns server.
 */
package com.obbetra.hisnkids.ui.screens

import android.app.Application
import android.os.Looper
import java.time.Duration
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import com.obbetra.hisnkids.audio.AudioProcessingMode
import com.obbetra.hisnkids.StandIns
import com.obbetra.hisnkids.componentActivityRegistered
import com.obbetra.hisnkids.backup.CloudBackupManager
import com.obbetra.hisnkids.data.KidsDatabase
import com.obbetra.hisnkids.extractor.NewPipeVideoPlatformRepository
import com.obbetra.hisnkids.extractor.model.VideoSummary
import com.obbetra.hisnkids.kids.manager.WatchTimeManager
import com.obbetra.hisnkids.kids.manager.onboardedKidsModeManager
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.kids.model.DecisionType
import com.obbetra.hisnkids.kids.policy.KidsContentPolicy
import com.obbetra.hisnkids.kids.recommendation.KidsRecommendationEngine
import com.obbetra.hisnkids.playback.HisnPlayer
import com.obbetra.hisnkids.playback.OfflineVideoManager
import com.obbetra.hisnkids.playback.PlaybackQuality
import com.obbetra.hisnkids.playback.commandsTaken
import com.obbetra.hisnkids.playback.loadedUris
import com.obbetra.hisnkids.playback.newPlayer
import com.obbetra.hisnkids.playback.runUntil
import com.obbetra.hisnkids.ui.CurrentScreen
import com.obbetra.hisnkids.ui.MainViewModel
import com.obbetra.hisnkids.ui.components.EyeBreakTracker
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
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.VideoPlatformServer

/**
 * The player and offline library screens composed with the app's own view model, database and
 * HisnPlayer, against the video platform stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VideoPlayerScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Order 0 makes this the outer rule, so its setup runs before the compose rule launches its
     * activity.
     */
    @get:Rule(order = 0) val activityRule = componentActivityRegistered()
    @get:Rule(order = 1) val compose = createComposeRule()
    /**
     * One onboarded child's manager is shared by the view model, the content policy and the tests'
     * direct database checks through manager.database.
     */
    private val manager = onboardedKidsModeManager(ChildProfile(name = "Sara", birthYear = 2019))
    /**
     * Each test gets its own player, released in tearDown.
     */
    private val player: HisnPlayer = newPlayer().also { it.setAudioMode(AudioProcessingMode.ORIGINAL) }
    // Built at first use, so that a test can point the platform setting elsewhere before its home feed loads.
    private val vm by lazy { KidsDatabase.getInstance(app).let { db ->
        val policy = KidsContentPolicy(manager)
        // One policy instance goes both to the view model and to the recommendation engine.
        MainViewModel(
            manager, policy, NewPipeVideoPlatformRepository(), KidsRecommendationEngine(policy), WatchTimeManager(app),
            OfflineVideoManager(app, db.offlineVideoDao()), CloudBackupManager(db)
        )
    } }

    /** The player and library screens as MainScreen routes to them. */
    private fun show() = compose.setContent {
        // Any other screen, ChildMain among them, composes nothing, so after leaving the player
        // only vm.currentScreen shows where the app went.
        when (vm.currentScreen.collectAsState().value) {
            is CurrentScreen.VideoPlayer -> VideoPlayerScreen(vm, player)
            CurrentScreen.OfflineLibrary -> OfflineLibraryScreen(vm)
            else -> {}
        }
    }

    /** Steps Compose's clock (effects, recomposition) and the main looper's (Media3, view model) together. */
    private fun idleUntil(done: () -> Boolean) = assertTrue(player.runUntil(10_000) { compose.mainClock.advanceTimeBy(10); done() })

    /** Opens [video] and waits until the player plays its stream and the screen shows it playing. */
    private fun play(video: VideoSummary) {
        vm.selectVideo(video)
        // All three must hold: the player's title is the selected stream's, so an earlier video
        // does not count; ExoPlayer is really playing; and the screen has drawn its pause button.
        // fetchSemanticsNodes is used because a poll must return false, not throw as assertExists
        // would.
        idleUntil {
            player.playbackState.value.videoTitle == vm.selectedStreamDetails.value?.title && player.exoPlayer.isPlaying &&
                compose.onAllNodesWithContentDescription("إيقاف مؤقت").fetchSemanticsNodes().isNotEmpty()
        }
    }

    /**
     * Runs a suspending database call on the test thread, failing with a timeout exception after
     * 10 000 ms.
     */
    private fun <T> await(block: suspend () -> T): T = runBlocking { withTimeout(10_000) { block() } }

    @After
    fun tearDown() {
        // Ends the view model's coroutines, including the collector the library test launches,
        // before the next test builds a new view model.
        vm.viewModelScope.cancel()
        player.release()
        // watchedSeconds lives on EyeBreakTracker itself, not on an instance, so a value set by
        // the eye-break test would otherwise carry into the next test.
        EyeBreakTracker.watchedSeconds = 0
        // Two tests point the platform address elsewhere; this puts back the StandIns server's
        // address for the next test.
        System.setProperty("hisnkids.platform.url", standIns.platformUrl)
    }

    @Test
    fun playsTheStreamAndControlsAndDialogsActOnThePlayer() {
        show()
        // Taken before play so it holds the URIs the first load asks for.
        val loads = player.loadedUris()
        play(HURUF)
        // The first load uses the Arabic audio file, the track the audio menu later switches away
        // from.
        assertTrue(loads.any { it.endsWith("/a-ar.wav") })

        compose.onNodeWithContentDescription("إيقاف مؤقت").performClick()
        idleUntil { !player.playbackState.value.isPlaying }
        // The playback thread reports where it stopped once it has taken the pause.
        val taken = player.commandsTaken()
        idleUntil { taken() }
        // Runs what the playback thread has posted to the main looper, so currentPosition reads
        // where playback stopped.
        shadowOf(Looper.getMainLooper()).idle()
        val paused = player.exoPlayer.currentPosition
        compose.onNodeWithContentDescription("تقديم 10 ثوان").performClick()
        // Clamped to the duration so a seek near the end still has a target: paused at 4 000 ms of
        // a 180 000 ms stream gives 14 000, and the check accepts 13 900 to 14 100.
        val forward = minOf(paused + 10_000, player.exoPlayer.duration)
        // Seeks land near the target (whole samples, the audio sink's position): within a tenth of a second.
        idleUntil { player.exoPlayer.currentPosition in forward - 100..forward + 100 }
        // Measured from where the forward seek landed: at 14 020 ms the target is 4 020 ms.
        val back = player.exoPlayer.currentPosition - 10_000
        compose.onNodeWithContentDescription("رجوع 10 ثوان").performClick()
        idleUntil { player.exoPlayer.currentPosition in back - 100..back + 100 }
        compose.onNodeWithContentDescription("تشغيل").performClick()
        idleUntil { player.exoPlayer.isPlaying }

        // Cleared so only loads caused by the quality change can match below.
        loads.clear()
        // The quality button shows the current choice, AUTO, and opens the menu; the entry is
        // matched by substring because its text holds more than the title.
        compose.onNodeWithText(PlaybackQuality.AUTO.titleAr).performClick()
        compose.onNodeWithText(PlaybackQuality.MEDIUM.titleAr, substring = true).performClick()
        // Choosing MEDIUM reloads the video from the 480 file and becomes the player's selected
        // quality.
        idleUntil { loads.any { it.endsWith("/v480.wav") } }
        assertEquals(PlaybackQuality.MEDIUM, player.selectedQuality.value)

        // The audio button shows the current track, Arabic; choosing the English original loads
        // the English audio file and becomes the selected track.
        compose.onNodeWithText("Arabic").performClick()
        compose.onNodeWithText("English original").performClick()
        idleUntil { loads.any { it.endsWith("/a-en.wav") } }
        assertEquals("English original", player.selectedAudioTrack.value)
    }

    @Test
    fun favouriteLikeAskAParentAndTheBlockedState() {
        show()
        play(HURUF)
        // Favourite and like are both tapped before any wait; the poll below waits for both
        // effects.
        compose.onNodeWithContentDescription("المفضلة").performClick()
        compose.onNodeWithContentDescription("أعجبني").performClick()
        val childId = vm.activeProfile.value!!.id
        // The favourite shows in isCurrentFavorite; the like is stored as a video decision for
        // this child, read from the database.
        idleUntil { vm.isCurrentFavorite.value && await { manager.database.videoDecisionDao().getDecision(HURUF.id, childId) } != null }
        assertEquals(DecisionType.ALLOW, await { manager.database.videoDecisionDao().getDecision(HURUF.id, childId) }?.decision)

        // Selected directly, not through play(), because this video is not played: the screen
        // shows the blocked message instead.
        vm.selectVideo(VideoSummary("tocaBoca001", "Toca Boca World new house"))
        compose.onNodeWithText("مقاطع توكا بوكا محظورة في وضع الأطفال").assertExists()
        // Asking a parent stores a review request; first waits for the request list to be
        // non-empty and single asserts there is exactly one.
        compose.onNodeWithText("اطلب من ولي الأمر").performClick()
        val request = await { manager.database.childReviewRequestDao().getAllRequests().first { it.isNotEmpty() } }.single()
        assertEquals("tocaBoca001", request.videoId)
        // Choosing another video leaves the player for the child's main screen.
        compose.onNodeWithText("اختيار فيديو آخر").performClick()
        assertEquals(CurrentScreen.ChildMain, vm.currentScreen.value)

        // In parent mode the player offers the parent's block and allow buttons.
        assertTrue(vm.enterParentMode("1234"))
        play(HURUF)
        // The parent buttons lie below the visible area, so each is scrolled to before the click;
        // each block lands in the active profile's lists.
        compose.onNodeWithText("حظر الفيديو").performScrollTo().performClick()
        idleUntil { HURUF.id in vm.activeProfile.value!!.blockedVideos }
        compose.onNodeWithText("حظر القناة").performScrollTo().performClick()
        idleUntil { CHANNEL in vm.activeProfile.value!!.blockedChannels }
    }

    /** Its kids signal is only in its tags, which the downloaded copy does not keep: played from the library, it is not judged. */
    @Test
    fun downloadThenPlayFromTheLibraryWithoutNetworkAndDelete() {
        // Keeps a subscriber on offlineVideos while the test reads its value; the scope cancel in
        // tearDown ends it.
        vm.viewModelScope.launch { vm.offlineVideos.collect {} }
        show()
        play(BEES)
        // Downloading the playing video adds it to the offline library, and the screen then offers
        // to delete it to save space.
        compose.onNodeWithText("تحميل").performClick()
        idleUntil { vm.offlineVideos.value.any { it.videoId == BEES.id } }
        compose.onNodeWithText("حذف لتوفير المساحة").assertExists()

        // Port 1 on the local host leaves the platform unreachable, and clearing streamCache
        // leaves the library's saved file as the only source.
        System.setProperty("hisnkids.platform.url", "http://127.0.0.1:1")
        vm.streamCache.clear()
        vm.navigateTo(CurrentScreen.OfflineLibrary)
        compose.onNodeWithText(BEES.title).performClick()
        idleUntil { player.exoPlayer.isPlaying }
        // A file: URL shows the stream came from the saved copy, and playback raised no error.
        assertTrue(vm.selectedStreamDetails.value!!.url.startsWith("file:"))
        assertNull(player.playbackState.value.error)

        // Back returns to the library the video was opened from, not to the child's main screen.
        compose.onNodeWithContentDescription("الرجوع").performClick()
        assertEquals(CurrentScreen.OfflineLibrary, vm.currentScreen.value)
        // Deletion asks for confirmation; only the dialog's delete button removes the copy and
        // brings the empty-library message.
        compose.onNodeWithContentDescription("حذف المقطع").performClick()
        compose.onNodeWithText("حذف المقطع المحفوظ؟").assertExists()
        compose.onNodeWithText("حذف").performClick()
        idleUntil { vm.offlineVideos.value.isEmpty() }
        compose.onNodeWithText("لا توجد مقاطع محفوظة بعد").assertExists()
    }

    @Test
    fun playingCountsWatchTimeAndTheEyeBreakComesAfterItsWatchTime() {
        // Set before show() first touches vm, so the home feed is loaded from the 60 s stream
        // server too.
        System.setProperty("hisnkids.platform.url", wholeStreamsUrl)
        show()
        // Two seconds short of the eye-break threshold, so the break comes about 2 s into
        // playback.
        EyeBreakTracker.watchedSeconds = EyeBreakTracker.WATCH_SECONDS - 2
        play(HURUF)
        // The continue-watching dialog is not up right after playback starts.
        compose.onNodeWithText("تابع المشاهدة").assertDoesNotExist()
        // The break shows itself here as playWhenReady going false.
        idleUntil { !player.exoPlayer.playWhenReady }
        val childId = vm.activeProfile.value!!.id
        // Exactly the two seconds played before the break count as today's watch time.
        assertEquals(2L, vm.watchTimeManager.usedSecondsToday(childId))
        compose.onNodeWithText("تابع المشاهدة").assertExists()

        compose.onNodeWithText("تابع المشاهدة").assertIsNotEnabled()
        // Steps both clocks 500 ms at a time, BREAK_SECONDS * 2 steps in all, so BREAK_SECONDS
        // seconds pass: a 30 s break takes 60 steps.
        repeat(EyeBreakTracker.BREAK_SECONDS * 2) {
            compose.mainClock.advanceTimeBy(500)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
        // After the whole break the button is enabled; continuing resumes playback and resets the
        // watched counter to 0.
        compose.onNodeWithText("تابع المشاهدة").assertIsEnabled().performClick()
        idleUntil { player.exoPlayer.isPlaying }
        assertEquals(0, EyeBreakTracker.watchedSeconds)
    }

    companion object {
        /**
         * HURUF's channel, which the parent's channel block must add to the profile.
         */
        private const val CHANNEL = "UCRawdaNasheedKids000002"
        private val HURUF = VideoSummary("rwHuruf0001", "أناشيد أطفال - أنشودة الحروف العربية", CHANNEL, "أناشيد الروضة", durationSeconds = 180)
        private val BEES = VideoSummary("afNahl00001", "أسرار النحل", "UCAmazingFactsArabic0004", "معلومات مدهشة", durationSeconds = 240)
        // Under Robolectric a stream plays far faster than the test steps: each video's whole length (180 and
        // 240 s), so that none ends before the test has seen it playing and acted on it.
        private val standIns = StandIns(VideoPlatformServer(maxMediaSeconds = 240.0))
        // Under Robolectric the AudioTrack takes a stream's data at once, so a pause in a stream that has not
        // loaded to its end never becomes ready again: the eye-break test plays 60 s streams, loaded whole by its break.
        private val wholeStreams = VideoPlatformServer(maxMediaSeconds = 60.0)
        /**
         * Filled in startServers from the second server's start(), which returns its address.
         */
        private var wholeStreamsUrl = ""

        /**
         * Both servers run once for the whole class; tests switch between them through the
         * platform property.
         */
        @JvmStatic @BeforeClass fun startServers() { standIns.start(); wholeStreamsUrl = wholeStreams.start() }
        @JvmStatic @AfterClass fun stopServers() { standIns.stop(); wholeStreams.stop() }
    }
}
