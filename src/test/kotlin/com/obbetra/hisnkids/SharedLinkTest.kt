/*
 * Starts MainActivity with an ACTION_SEND text/plain intent whose text puts a youtu.be link after
 * another word. It then waits until the main view model either has stream details or reports the
 * stream blocked or failed. Finally it checks that both the details and the player screen carry
 * the linked video id. The RuleChain sets up the app state with one child before the activity
 * starts.
 */
package com.obbetra.hisnkids

import android.content.Intent
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.obbetra.hisnkids.ui.CurrentScreen
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A YouTube link shared into the app (ACTION_SEND text) opens the player on that video. */
@RunWith(RobolectricTestRunner::class)
class SharedLinkTest {
    /**
     * The link is not the whole extra text, so the activity has to find it inside the sentence.
     */
    private val send = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        .setAction(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, "شاهد https://youtu.be/sbQuran0001")
    /**
     * The custom provider hands the rule the activity started from the intent. onActivity runs the
     * block on the main thread before it returns, so the lateinit is already set when it is read.
     */
    private val compose = AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(send)) { rule ->
        lateinit var activity: MainActivity
        rule.scenario.onActivity { activity = it }
        activity
    }

    /**
     * outerRule makes the appState rule wrap the activity rule. Its setup runs first and its
     * teardown last.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(appState { listOf(MainActivityTest.SARA) }).around(compose)

    @Test
    fun sharedLinkOpensThePlayer() {
        val viewModel = compose.activity.mainViewModel
        // The wait ends on any of the three outcomes. A blocked or failed stream therefore stops
        // it early, and the assertions below report the mismatch.
        compose.stepUntil(9000) { // the stream fetch tries up to 3 times, 20 s each
            viewModel.selectedStreamDetails.value != null || viewModel.streamBlocked.value || viewModel.streamLoadFailed.value
        }
        assertEquals("sbQuran0001", viewModel.selectedStreamDetails.value?.videoId)
        // The cast throws ClassCastException if any screen other than VideoPlayer is current.
        assertEquals("sbQuran0001", (viewModel.currentScreen.value as CurrentScreen.VideoPlayer).video.id)
    }

    companion object {
        private val standIns = StandIns()

        @JvmStatic @BeforeClass fun startServers() = standIns.start()
        @JvmStatic @AfterClass fun stopServers() = standIns.stop()
    }
}
