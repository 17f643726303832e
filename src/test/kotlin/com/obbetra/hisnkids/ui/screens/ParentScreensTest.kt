/*
 * Drives MainActivity's Compose UI through onboarding and each parent dashboard section, with the
 * StandIns servers running for the whole class. Tests reach the app's KidsModeManager and, by
 * reflection, the activity's private MainViewModel. They act on nodes found through at, field,
 * described and inDialog, then wait on manager or view-model state before asserting, because the
 * screen shows a change before it is stored.
 */
package com.obbetra.hisnkids.ui.screens

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.media3.common.Player
import com.obbetra.hisnkids.HisnApp
import com.obbetra.hisnkids.MainActivity
import com.obbetra.hisnkids.StandIns
import com.obbetra.hisnkids.appState
import com.obbetra.hisnkids.R
import com.obbetra.hisnkids.kids.model.KidsMode
import com.obbetra.hisnkids.kids.manager.KidsModeManager
import com.obbetra.hisnkids.kids.model.ChannelStatus
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.kids.model.ChildReviewRequest
import com.obbetra.hisnkids.kids.model.RequestStatus
import com.obbetra.hisnkids.kids.model.SearchMode
import com.obbetra.hisnkids.kids.model.WatchHistoryEntry
import com.obbetra.hisnkids.ui.CurrentScreen
import com.obbetra.hisnkids.ui.MainViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The onboarding and parent dashboard jobs, from MainActivity with the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class ParentScreensTest {
    /**
     * Not a rule on its own: rules wraps it so the app-state rule runs around the activity launch.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    /** Each test starts the app on an empty database (the previous one closed with its activity). */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(appState { emptyList() }).around(compose)

    private val app get() = compose.activity.application as HisnApp
    private val manager: KidsModeManager get() = app.modeManager
    /**
     * Reads MainActivity's private mainViewModel field by reflection on each access, so it follows
     * the current activity; the cast fails if the field holds another type.
     */
    private val vm: MainViewModel
        get() = MainActivity::class.java.getDeclaredField("mainViewModel")
            .apply { isAccessible = true }.get(compose.activity) as MainViewModel

    private fun <T> await(block: suspend () -> T): T = runBlocking { withTimeout(10_000) { block() } }
    /**
     * Fails the test if done does not hold within 20 s, while compose keeps idling the UI between
     * checks.
     */
    private fun waitFor(done: () -> Boolean) = compose.waitUntil(20_000) { done() }
    /**
     * The active profile, read again from the manager on each access; it throws when no child is
     * active.
     */
    private val child get() = manager.activeProfile.value!!

    /** Onboarded with PIN 1234 and Sara, then the dashboard open on [section]. */
    private fun dashboard(section: ParentSection? = null) {
        // A new database needs onboarding, and completing it through the manager skips the
        // onboarding screen.
        waitFor { manager.isOnboardingRequired.value }
        await { manager.completeOnboarding("1234", ChildProfile(name = "Sara", birthYear = 2019)) }
        waitFor { vm.currentScreen.value == CurrentScreen.ChildMain }
        // runOnIdle lets the UI settle before parent mode is entered with the PIN set above.
        compose.runOnIdle { assertTrue(vm.enterParentMode("1234")) }
        section?.let { tab(it) }
        compose.waitForIdle()
    }

    /**
     * The tab is the clickable node with the section's Arabic title, scrolled into view before the
     * click.
     */
    private fun tab(section: ParentSection) =
        compose.onNode(hasText(section.titleArabic) and hasClickAction()).performScrollTo().performClick()
    /** The node once it shows, scrolled into view when it sits in the dashboard's list. */
    private fun at(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // For up to 10 s, while no node matches, asks the scroll-to-node container to bring a
        // match into view. runCatching ignores failures such as no container, several containers
        // or no match yet.
        val exists = { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        val end = System.currentTimeMillis() + 10_000
        while (!exists() && System.currentTimeMillis() < end) {
            runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(matcher) }
            if (!exists()) Thread.sleep(50)
        }
        // A match inside a scrollable parent is scrolled into view; otherwise the plain node is
        // returned, and an absent node fails at its first assertion or action.
        val inList = matcher and hasAnyAncestor(hasScrollAction())
        return if (compose.onAllNodes(inList).fetchSemanticsNodes().isEmpty()) compose.onNode(matcher)
        else compose.onNode(inList).performScrollTo()
    }
    private fun at(text: String) = at(hasText(text))
    private fun described(description: String) = at(hasContentDescription(description))
    private fun field(label: String) = at(hasSetTextAction() and hasText(label))
    /**
     * Limited to clickable text inside a dialog, so a dialog button is not confused with one of
     * the same label behind it.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()))

    @Test
    fun onboardingRefusesABadOrUnconfirmedPinAndAValidOneLeadsToTheHomeFeed() {
        waitFor { vm.currentScreen.value == CurrentScreen.Onboarding }
        field("اسم الطفل").performTextReplacement("Sara")
        field("سنة الميلاد").performTextReplacement("2019")
        // Three refused pairs: a non-digit, three digits, and a confirmation that differs; each
        // must show the refusal.
        for ((pin, confirm) in listOf("12a4" to "12a4", "123" to "123", "1234" to "1235")) {
            field("الرقم الجديد (4 أرقام)").performTextReplacement(pin)
            field("تأكيد الرقم الجديد").performTextReplacement(confirm)
            at("حفظ").performClick()
            at(PIN_REFUSED).assertExists()
        }
        assertTrue(manager.isOnboardingRequired.value)
        // The PIN field still holds 1234 from the last pair, so changing only the confirmation
        // makes the pair match.
        field("تأكيد الرقم الجديد").performTextReplacement("1234")
        at("حفظ").performClick()
        waitFor { vm.currentScreen.value == CurrentScreen.ChildMain }
        assertEquals("Sara", child.name)
        assertTrue(manager.verifyParentPin("1234"))
        waitFor { vm.homeVideos.value.isNotEmpty() }
        // The first home video's title must be on screen.
        at(vm.homeVideos.value.first().title).assertExists()
    }

    @Test
    fun theChildsTopBarOpensTheDashboardWithThePinAndAWrongOneIsCounted() {
        waitFor { manager.isOnboardingRequired.value }
        await { manager.completeOnboarding("1234", ChildProfile(name = "Sara", birthYear = 2019)) }
        waitFor { vm.currentScreen.value == CurrentScreen.ChildMain }
        // The first pass uses a wrong PIN and the second the right one.
        for (pin in listOf("0000", "1234")) {
            described("إعدادات").performClick()
            compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(pin)
            compose.onNode(hasText("تأكيد") and hasAnyAncestor(isDialog())).performClick()
            if (pin == "0000") {
                // The wrong PIN is counted once and leaves the child screen. Cancelling closes the
                // dialog so the next pass opens it fresh.
                waitFor { manager.parentSettings.value.failedPinAttempts == 1 }
                assertEquals(CurrentScreen.ChildMain, vm.currentScreen.value)
                inDialog("إلغاء").performClick()
            }
        }
        waitFor { vm.currentScreen.value == CurrentScreen.ParentDashboard }
        tab(ParentSection.SETTINGS)
        at(compose.activity.getString(R.string.test_screen_title)).performClick()
        compose.onNodeWithText("وضع الطفل").assertDoesNotExist() // the technical test screen instead
        // The test screen's input is found by its text containing youtube, and it gets a bare
        // video id.
        at(hasSetTextAction() and hasText("youtube", substring = true)).performTextReplacement("rwArqam0001")
        at("استخراج وتقييم").performClick()
        // The evaluation must show ALLOW before playback starts.
        waitFor { compose.onAllNodes(hasText("ALLOW", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        at("تشغيل الفيديو في مشغل Media3").performClick()
        val player = compose.activity.player.exoPlayer
        waitFor { player.mediaItemCount == 1 }
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        // Playback does not outlive the screen: the player is stopped with an empty playlist.
        waitFor { player.playbackState == Player.STATE_IDLE && player.mediaItemCount == 0 }
        at("وضع الطفل").performClick()
        waitFor { vm.currentScreen.value == CurrentScreen.ChildMain }
        assertEquals(KidsMode.CHILD, manager.currentMode.value)
    }

    @Test
    fun childrenAreListedActivatedAddedEditedAndDeletedWhileAnotherRemains() {
        dashboard()
        // A child's delete control is the clickable node without text under the row holding that
        // child's name.
        val deleteOf = { name: String ->
            hasClickAction() and hasParent(hasText(name)) and SemanticsMatcher("no text") { SemanticsProperties.Text !in it.config }
        }
        at(hasText("Sara") and hasClickAction()).assertExists()
        compose.onNode(deleteOf("Sara")).assertDoesNotExist() // the only child cannot be deleted

        at("إضافة طفل").performClick()
        field("اسم الطفل").performTextReplacement("Omar")
        field("سنة الميلاد").performTextReplacement("2016")
        inDialog("إضافة").performClick()
        // The dialog adds a second child, and activating it switches the active profile to the new
        // child.
        waitFor { vm.allChildren.value.size == 2 }
        at("تفعيل").performClick()
        waitFor { child.name == "Omar" }

        described("السماح بالبحث").performClick()
        at(SearchMode.ALLOWED_CHANNELS_ONLY.displayNameArabic).performClick()
        // The repeated word checks that a keyword already listed is not added twice.
        for (word in listOf("عنف", "رعب", "عنف")) {
            field("أضف كلمة لحظرها").performTextReplacement(word)
            at(hasText("إضافة") and hasClickAction()).performClick()
        }
        compose.onAllNodes(hasContentDescription("حذف")).onFirst().performScrollTo().performClick() // drops "عنف"
        field("دقائق").performTextReplacement("20")
        described("المقاطع القصيرة").performClick()
        described("البث المباشر").performClick()
        at("حفظ").performClick()
        waitFor { child.maximumVideoDurationMinutes == 20 }
        with(child) {
            // Each of the three switches was clicked once: search ends off, Shorts and live end
            // on.
            assertEquals(listOf(false, true, true), listOf(searchEnabled, allowShorts, allowLive))
            assertEquals(SearchMode.ALLOWED_CHANNELS_ONLY, searchMode)
            // Only the second word remains: the duplicate was ignored and the first word was
            // deleted.
            assertEquals(listOf("رعب"), blockedKeywords)
        }

        // With two children, the first child's delete control appears; removing that child leaves
        // the new child alone, again without one.
        at(deleteOf("Sara")).performClick()
        waitFor { vm.allChildren.value.map { it.name } == listOf("Omar") }
        compose.onNode(deleteOf("Omar")).assertDoesNotExist()
    }

    @Test
    fun channelsAreAllowedOrBlockedByIdOrLinkAndListed() {
        dashboard(ParentSection.CHANNELS)
        // A channel link with a query string is entered, and the stored rule is keyed by the bare
        // channel id.
        field("معرّف القناة Channel ID أو الرابط").performTextReplacement("https://www.youtube.com/channel/$SABEEL?view=0")
        field("اسم القناة").performTextReplacement("قناة السبيل")
        at("السماح بالقناة").performClick()
        waitFor { SABEEL in child.allowedChannels }
        field("معرّف القناة Channel ID أو الرابط").performTextReplacement(RAWDA)
        at("حظر القناة").performClick()
        waitFor { RAWDA in child.blockedChannels }
        // The allowed channel is also written to the channel rule table.
        assertEquals(ChannelStatus.ALLOWED, await { manager.database.channelRuleDao().getRuleForChannel(SABEEL) }?.status)
        at("قناة السبيل").assertExists()
        at(RAWDA).assertExists() // no name given: listed by its id
    }

    @Test
    fun aReviewRequestIsApprovedForTheChildOrRejected() {
        dashboard(ParentSection.CONTENT)
        // Builds a request for the active child with a title derived from the id, so the list can
        // be matched by text.
        val ask = { id: String -> ChildReviewRequest(childProfileId = child.id, childName = "Sara", videoId = id, videoTitle = "title $id") }
        await { manager.submitReviewRequest(ask("sbAbtal0001")) }
        at("title sbAbtal0001").assertExists()
        // Approving adds the video to the child's allowed list and marks the request
        // APPROVED_VIDEO.
        described("موافقة").performClick()
        waitFor { "sbAbtal0001" in child.allowedVideos }
        await { manager.submitReviewRequest(ask("swRuub00001")) }
        described("رفض").performClick()
        // Reads the requests from the flow's first emission and maps each video id to its status.
        val status = { await { manager.allReviewRequests.first() }.associate { it.videoId to it.status } }
        waitFor { status()["swRuub00001"] == RequestStatus.REJECTED }
        assertEquals(RequestStatus.APPROVED_VIDEO, status()["sbAbtal0001"])
        compose.onNodeWithText("title sbAbtal0001").assertDoesNotExist() // answered requests leave the list
    }

    @Test
    fun dailyMinutesAreSetAndTodaysUsageIsReset() {
        dashboard(ParentSection.WATCH_TIME)
        // Records 600 s for today so the reset has usage to clear.
        vm.watchTimeManager.addPlayedSeconds(child, 600)
        field("دقائق").performTextReplacement("45")
        at("حفظ").performClick()
        waitFor { child.dailyWatchLimitMinutes == 45 }
        at("إعادة ضبط وقت اليوم").performClick()
        compose.runOnIdle { assertEquals(0L, vm.watchTimeManager.usedSecondsToday(child.id)) }
    }

    @Test
    fun historyListsWhatTheChildWatchedAndReplaysIt() {
        dashboard(ParentSection.HISTORY)
        // An entry of 180 s watched out of 840 s; replaying it opens the player with the full 840
        // s duration.
        await {
            manager.recordWatchHistory(WatchHistoryEntry(
                childProfileId = child.id, videoId = "sbAbtal0001", videoTitle = "أبطال الإسلام 1",
                channelName = "قناة السبيل", channelId = SABEEL, watchedDurationSeconds = 180, totalDurationSeconds = 840,
            ))
        }
        at("أبطال الإسلام 1").assertExists()
        described("تشغيل").performClick()
        waitFor { vm.currentScreen.value is CurrentScreen.VideoPlayer }
        val video = (vm.currentScreen.value as CurrentScreen.VideoPlayer).video
        assertEquals("sbAbtal0001" to 840L, video.id to video.durationSeconds)
    }

    @Test
    fun parentSearchIsUnfiltered() {
        dashboard(ParentSection.SEARCH)
        at(hasSetTextAction()).performTextReplacement("قصص أطفال")
        // The search button is found by its escaped content description.
        described("\u0628\u062d\u062b").performClick()
        waitFor { vm.searchResults.value.any { it.id == "swRuub00001" } } // dropped by the child filter
        at("قصة رعب مخيفة للأطفال").assertExists()
    }

    @Test
    fun settingsChangeTheAppAndMainActivityFollows() {
        dashboard(ParentSection.SETTINGS)
        val s = { manager.parentSettings.value }
        // Each click flips one switch; the values asserted below are where the four switches end.
        for (name in listOf("فلتر العين الدافئ", "استراحات العين", "الوضع الليلي", "اشتراط محتوى مخصص للأطفال")) {
            described(name).performClick()
        }
        for ((name, value) in listOf("قوة الفلتر" to 0.3f, "أقصى سطوع %" to 80f, "بداية الليل" to 20f, "نهاية الليل" to 7f)) {
            // Sliders are set to exact values through the SetProgress semantics action.
            described(name).performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
        }
        // Waits for the last slider's value to be saved; on timeout the error carries the whole
        // settings object.
        runCatching { waitFor { s().nightEndHour == 7 } }.onFailure { throw AssertionError(s().toString()) }
        assertEquals(listOf(false, false, false, true),
            listOf(s().eyeWarmFilterEnabled, s().eyeBreaksEnabled, s().nightModeEnabled, s().requireMadeForKids))
        assertEquals(listOf(0.3f, 80f, 20f), listOf(s().eyeWarmFilterStrength, s().maxBrightnessPercent.toFloat(), s().nightStartHour.toFloat()))
        // MainActivity follows the settings: its brightness cap must match the stored 80 percent.
        compose.runOnIdle { assertEquals(80, compose.activity.brightnessCapPercent) }
    }

    @Test
    fun pinIsChangedAndTheBackupEmailIsSetBackedUpAndRestored() {
        dashboard(ParentSection.SETTINGS)
        at("تغيير الرقم السري (PIN)").performClick()
        // A two-digit PIN is refused while the dialog stays open; the four-digit one is then
        // accepted.
        for (pin in listOf("56", "5678")) {
            field("الرقم الجديد (4 أرقام)").performTextReplacement(pin)
            field("تأكيد الرقم الجديد").performTextReplacement(pin)
            inDialog("تغيير").performClick()
            if (pin == "56") at(PIN_REFUSED).assertExists()
        }
        waitFor { manager.verifyParentPin("5678") }

        field("البريد الإلكتروني للنسخة الاحتياطية").performTextReplacement(EMAIL)
        at("تغيير").performClick()
        waitFor { manager.parentSettings.value.backupEmail == EMAIL }
        // Sending uses the saved email and must show a message containing kidsbackup.
        at("إرسال").performClick()
        at(hasText("kidsbackup", substring = true)).assertExists()

        // Renaming the child after the backup and then restoring must bring back the name from the
        // backup.
        await { manager.saveChildProfile(child.copy(name = "Changed")) }
        at("استعادة").performClick()
        waitFor { manager.activeProfile.value?.name == "Sara" }
    }

    /**
     * Class-wide servers, started before the first test and stopped after the last.
     */
    companion object {
        private const val SABEEL = "UCAlSabeelKidsChannel001"
        private const val RAWDA = "UCRawdaNasheedKids000002"
        private const val EMAIL = "parent@example.com"
        private val standIns = StandIns()

        @JvmStatic @BeforeClass fun startServers() = standIns.start()
        @JvmStatic @AfterClass fun stopServers() = standIns.stop()
    }
}
