package com.obbetra.hisnkids

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.media3.common.Player
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import com.obbetra.hisnkids.ui.CurrentScreen
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The player's job through MainActivity under HisnApp, against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class PlayerJobsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(appState { listOf(MainActivityTest.SARA) }).around(compose)

    @Test
    fun tappingAVideoOpensThePlayerAndHisnPlayerPlaysIt() {
        val viewModel = compose.activity.mainViewModel
        // stepUntil rather than waitUntil, because playback advances only as the clocks are
        // stepped.
        assertTrue(compose.stepUntil { viewModel.homeVideos.value.isNotEmpty() })
        val video = viewModel.homeVideos.value.first()
        // The card's click action, as a touch would run it (an update dialog may lie over the home screen).
        compose.onNodeWithText(video.title).performSemanticsAction(SemanticsActions.OnClick)
        val player = compose.activity.player
        // Fails after 6000 steps (60 s of clock) if playback never reaches STATE_ENDED.
        assertTrue(compose.stepUntil { player.exoPlayer.playbackState == Player.STATE_ENDED })
        assertEquals(CurrentScreen.VideoPlayer(video), viewModel.currentScreen.value)
        // The player shows the title from the stream details the view model fetched.
        assertEquals(viewModel.selectedStreamDetails.value?.title, player.playbackState.value.videoTitle)
        // Played to its end (3 s); the ended position may pass it by the audio sink's last milliseconds.
        assertTrue(player.playbackState.value.currentPositionMs in 3000L..3100L)
        assertNull(player.playbackState.value.error)
    }

    companion object {
        /**
         * Servers are started once before the first test and stopped after the last; start also
         * points the app's settings at them.
         */
        private val standIns = StandIns()

        @JvmStatic @BeforeClass fun startServers() = standIns.start()
        @JvmStatic @AfterClass fun stopServers() = standIns.stop()
    }
}
