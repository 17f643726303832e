/*
 * Runs the technical test screen end to end: it extracts a video by id from a local
 * VideoPlatformServer, shows the policy's verdict, plays the video in the Media3 player, pauses
 * and seeks, switches the audio mode to mute, sets the simulated delay with the slider and toggles
 * between child and parent mode. Before each test the server starts and its address goes into
 * hisnkids.platform.url, which the NewPipe library's extractor reads; afterwards the property is
 * cleared and the server stopped. idleUntil advances the Compose clock in 10 ms steps while the
 * player's runUntil waits for a condition.
 */
package com.obbetra.hisnkids.ui.test

import android.app.Application
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.obbetra.hisnkids.componentActivityRegistered
import com.obbetra.hisnkids.R
import com.obbetra.hisnkids.audio.AudioProcessingMode
import com.obbetra.hisnkids.extractor.NewPipeVideoPlatformRepository
import com.obbetra.hisnkids.kids.manager.onboardedKidsModeManager
import com.obbetra.hisnkids.kids.model.KidsMode
import com.obbetra.hisnkids.kids.policy.KidsContentPolicy
import com.obbetra.hisnkids.playback.DefaultPlaybackManager
import com.obbetra.hisnkids.playback.commandsTaken
import com.obbetra.hisnkids.playback.newPlayer
import com.obbetra.hisnkids.playback.runUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.VideoPlatformServer

/** The technical test screen with the view model MainActivity builds for it, against the video platform stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TechnicalTestScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Order 0 makes this the outer rule, so its setup runs before the compose rule launches its
     * activity.
     */
    @get:Rule(order = 0) val activityRule = componentActivityRegistered()
    @get:Rule(order = 1) val compose = createComposeRule()
    // Under Robolectric the stream plays far faster than the test steps: rwArqam0001's whole 200 s, so that it
    // cannot end before the test has seen it playing, paused it and sought forward.
    private val server = VideoPlatformServer(maxMediaSeconds = 200.0)
    private val player = newPlayer()

    @Before
    fun start() = System.setProperty("hisnkids.platform.url", server.start()).let {}

    @After
    fun stop() {
        player.release()
        // Cleared, not restored, so later tests go to the platform's own address unless they set
        // it.
        System.clearProperty("hisnkids.platform.url")
        server.stop()
    }

    private fun idleUntil(done: () -> Boolean) = assertTrue(player.runUntil(10_000) { compose.mainClock.advanceTimeBy(10); done() })

    @Test
    fun extractsPlaysSwitchesAudioModeAndDelayAndTogglesTheMode() {
        val manager = onboardedKidsModeManager()
        val playback = DefaultPlaybackManager(player)
        // One DefaultPlaybackManager fills both playback parameters of the view model.
        val model = TestScreenViewModel(NewPipeVideoPlatformRepository(), manager, KidsContentPolicy(manager), playback, playback)
        var back = false
        // onBack only sets a flag, checked at the end.
        compose.setContent { TechnicalTestScreen(model, player, onBack = { back = true }) }
        compose.onNodeWithText(app.getString(R.string.test_screen_title)).assertExists()

        // The editable field whose text holds youtube gets a bare video id in its place.
        compose.onNode(hasSetTextAction() and hasText("youtube", substring = true)).performTextReplacement("rwArqam0001")
        compose.onNodeWithText("استخراج وتقييم").performClick()
        // Extraction fills extractedDetails; the screen must show the extracted title and an ALLOW
        // verdict.
        idleUntil { model.uiState.value.extractedDetails != null }
        val title = model.uiState.value.extractedDetails!!.title
        compose.onNodeWithText(title).assertExists()
        compose.onNodeWithText("ALLOW", substring = true).assertExists()

        compose.onNodeWithText("تشغيل الفيديو في مشغل Media3").performScrollTo().performClick()
        idleUntil {
            // Waits until ExoPlayer plays, the player's title is the extracted one and the pause
            // button is drawn; fetchSemanticsNodes returns false rather than throwing.
            player.exoPlayer.isPlaying && player.playbackState.value.videoTitle == title &&
                compose.onAllNodesWithContentDescription("إيقاف مؤقت").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("إيقاف مؤقت").performScrollTo().performClick()
        idleUntil { !player.exoPlayer.isPlaying }
        // The playback thread reports where it stopped once it has taken the pause.
        val taken = player.commandsTaken()
        idleUntil { taken() }
        // Runs what the playback thread posted to the main looper, so currentPosition reads where
        // playback stopped.
        shadowOf(Looper.getMainLooper()).idle()
        val paused = player.exoPlayer.currentPosition
        compose.onNodeWithContentDescription("تقديم 10 ثوان").performScrollTo().performClick()
        // Seeks land near the target (whole samples, the audio sink's position): within a tenth of a second.
        val forward = minOf(paused + 10_000, player.exoPlayer.duration)
        // Clamped to the duration: paused at 5 000 ms of 200 000 gives 15 000, accepted from 14
        // 900 to 15 100.
        idleUntil { player.exoPlayer.currentPosition in forward - 100..forward + 100 }

        // The PCM mute button sets the audio controller's active mode to MUTE, and the screen
        // shows the mode's name.
        compose.onNodeWithText("كتم PCM").performScrollTo().performClick()
        idleUntil { player.audioController.activeMode.value == AudioProcessingMode.MUTE }
        compose.onNodeWithText("MUTE", substring = true).assertExists()

        // onNode fails unless exactly one node has a SetProgress action, so this is the delay
        // slider; setting 200 reaches both the playback state and the audio processor as 200 ms.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(200f) }
        idleUntil { player.playbackState.value.simulatedDelayMs == 200L }
        assertEquals(200L, player.audioProcessor.simulatedDelayMs)

        // With 1234 in the PIN field the first toggle enters parent mode; the second returns to
        // child mode.
        compose.onNode(hasSetTextAction() and hasText("PIN")).performScrollTo().performTextInput("1234")
        compose.onNodeWithText("تبديل الوضع").performScrollTo().performClick()
        assertEquals(KidsMode.PARENT, model.currentMode.value)
        compose.onNodeWithText("تبديل الوضع").performClick()
        assertEquals(KidsMode.CHILD, model.currentMode.value)

        // The back button calls onBack, which sets the flag.
        compose.onNodeWithContentDescription("الرجوع").performScrollTo().performClick()
        assertTrue(back)
    }
}
