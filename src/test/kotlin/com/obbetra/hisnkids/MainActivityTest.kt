/*
 * Robolectric tests that launch MainActivity and drive the child side through its Compose UI and
 * its mainViewModel. They run against local servers that StandIns starts once per class. The
 * RuleChain runs appState before the compose rule, so each test's database is seeded, chosen by
 * test name, before the activity starts. Most tests wait for the home feed, click nodes found by
 * text or content description, then assert on the view model's flows. Waits have timeouts because
 * loading is asynchronous.
 */
package com.obbetra.hisnkids

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.ui.CurrentScreen
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The jobs of the child side, through MainActivity under HisnApp, against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * appState is the outer rule, so seeding happens before launch. Profiles are picked by exact
     * method name, so renaming one of these tests drops it to the single-SARA default. The time
     * test gets a two-minute daily limit.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(appState { test ->
        when (test) {
            "firstStartShowsOnboarding" -> emptyList()
            "switchChild" -> listOf(SARA, ChildProfile(name = "Omar", birthYear = 2017))
            "timeChipCountsDownAndTheTimeUpDialogAsksForThePin" -> listOf(SARA.copy(dailyWatchLimitMinutes = 2))
            else -> listOf(SARA)
        }
    }).around(compose)

    /**
     * A getter, read afresh on each use; it is valid only once the rule has launched the activity.
     */
    private val viewModel get() = compose.activity.mainViewModel

    /**
     * Polls the semantics tree for a node whose text equals text, or contains it when substring is
     * true. After 30 s, waitUntil fails the test.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * waitForIdle after the data arrives, so the cards are composed before anything clicks them.
     */
    private fun waitForHome() = compose.waitUntil(30_000) { viewModel.homeVideos.value.isNotEmpty() }.also { compose.waitForIdle() }

    @Test
    fun firstStartShowsOnboarding() {
        // With no profiles seeded, the app must land on onboarding; the app name text must not be
        // shown.
        compose.waitUntil(10_000) { viewModel.currentScreen.value == CurrentScreen.Onboarding }
        compose.onNodeWithText(APP_NAME).assertDoesNotExist()
    }

    @Test
    fun homeFeedShowsStandInCardsAndLoadsMore() {
        waitForHome()
        waitFor(FIRST_HOME_TITLE)
        // Scrolling to the last card of the first page must load another page, which shows as a
        // larger homeVideos list.
        val first = viewModel.homeVideos.value.size
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(first - 1)
        compose.waitUntil(30_000) { viewModel.homeVideos.value.size > first }
    }

    @Test
    fun followedChannelOpensFromTheHomeStripAndTheFollowedTab() {
        waitForHome()
        // Follows through the view model, not the UI, then waits for the followed list to update.
        viewModel.followChannel(SABEEL, SABEEL_NAME)
        compose.waitUntil(10_000) { viewModel.followedChannels.value.isNotEmpty() }
        // The first scrollable node is scrolled to the top so the strip's entry is on screen.
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToIndex(0) // the strip came in above the first card
        compose.onAllNodesWithText(SABEEL_NAME).onFirst().performClick()
        assertEquals(CurrentScreen.Channel(SABEEL, SABEEL_NAME), viewModel.currentScreen.value)
        compose.waitUntil(30_000) { viewModel.channelVideos.value.isNotEmpty() }
        compose.onNodeWithText("\u23f1\ufe0f \u0627\u0644\u0623\u062d\u062f\u062b \u0623\u0648\u0644\u0627\u064b").assertExists()
        // Back to home by the back button's content description, then the same channel opened from
        // the followed tab must give the same Channel screen.
        compose.onNodeWithContentDescription("الرجوع").performClick()

        compose.onNodeWithText("قنواتي").performClick()
        compose.onNodeWithText(SABEEL_NAME).performClick()
        assertEquals(CurrentScreen.Channel(SABEEL, SABEEL_NAME), viewModel.currentScreen.value)
    }

    @Test
    fun voiceAndTextSearchShowResultsAndABlockedQueryIsRefused() {
        waitForHome()
        compose.onNodeWithText("استكشف").performClick()
        compose.onNodeWithContentDescription("\u0627\u0644\u0628\u062d\u062b \u0627\u0644\u0635\u0648\u062a\u064a").performClick()
        // Robolectric records activities started for a result; this checks that the voice button
        // asked for speech recognition.
        val asked = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.action)
        val spoken = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("قصص أطفال"))
        // Delivering RESULT_OK with EXTRA_RESULTS stands for the recognizer's answer; the next
        // line expects it in the search field.
        shadowOf(compose.activity).receiveResult(asked.intent, Activity.RESULT_OK, spoken)
        compose.onNode(hasSetTextAction()).assert(hasText("قصص أطفال"))
        compose.waitUntil(30_000) { !viewModel.isSearching.value && viewModel.searchResults.value.isNotEmpty() }
        waitFor(viewModel.searchResults.value.first().title)
        assertTrue("swRuub00001" !in viewModel.searchResults.value.map { it.id }) // the horror story is filtered out

        // Clear, type and the IME action submit a text search; the test then waits for the refusal
        // message, matched by substring.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("توكا بوكا")
        compose.onNode(hasSetTextAction()).performImeAction()
        waitFor("لم نجد مقاطع مناسبة", substring = true)
    }

    @Test
    fun switchChild() {
        waitForHome()
        // Tapping the active child's name, then Omar's; the switch is checked both in
        // activeProfile and on screen.
        compose.onNodeWithText("Sara").performClick()
        compose.onNodeWithText("Omar").performClick()
        compose.waitUntil(10_000) { viewModel.activeProfile.value?.name == "Omar" }
        waitFor("Omar")
    }

    @Test
    fun timeChipCountsDownAndTheTimeUpDialogAsksForThePin() {
        waitForHome()
        // With a 2-minute limit, the chip first reads "2 د". 60 played seconds bring it to "1 د",
        // and another 60 spend the 120 seconds, which brings up the PIN button. runOnIdle makes
        // each call on the main thread once Compose is idle.
        val watchTime = viewModel.watchTimeManager
        waitFor("2 د")
        compose.runOnIdle { watchTime.addPlayedSeconds(viewModel.activeProfile.value, 60) }
        waitFor("1 د")
        compose.runOnIdle { watchTime.addPlayedSeconds(viewModel.activeProfile.value, 60) }
        compose.onNodeWithText("إذن ولي الأمر (PIN)").assertExists()
        compose.onNodeWithText(FIRST_HOME_TITLE).performClick() // no new video once the time is spent
        assertEquals(CurrentScreen.ChildMain, viewModel.currentScreen.value)

        // A wrong PIN gives the error text. 1234 is the parent PIN that appState sets; it restores
        // the full limit, and canStartNewVideo must return true again.
        compose.onNodeWithText("إذن ولي الأمر (PIN)").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("0000")
        compose.onNodeWithText("تأكيد").performClick()
        compose.onNodeWithText("رمز غير صحيح").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("1234")
        compose.onNodeWithText("تأكيد").performClick()
        waitFor("2 د")
        assertTrue(watchTime.canStartNewVideo())
    }

    @Test
    fun updateDialogShowsANewerVersionAndLaterDismissesIt() {
        // The update server offers version 1.2.0; "لاحقاً" must close the dialog.
        waitFor("تحديث جديد متوفر 🚀")
        compose.onNodeWithText("1.2.0", substring = true).assertExists()
        compose.onNodeWithText("لاحقاً").performClick()
        compose.onNodeWithText("تحديث جديد متوفر 🚀").assertDoesNotExist()
    }

    /**
     * SARA is internal so PlayerJobsTest seeds the same profile.
     */
    companion object {
        internal const val APP_NAME = "حِصْن"
        private const val FIRST_HOME_TITLE = "أبطال الإسلام - الحلقة 1: خالد بن الوليد | كرتون للأطفال"
        private const val SABEEL = "UCAlSabeelKidsChannel001"
        private const val SABEEL_NAME = "قناة السبيل"
        internal val SARA = ChildProfile(name = "Sara", birthYear = 2019)
        private val standIns = StandIns()

        @JvmStatic @BeforeClass fun startServers() = standIns.start()
        @JvmStatic @AfterClass fun stopServers() = standIns.stop()
    }
}
