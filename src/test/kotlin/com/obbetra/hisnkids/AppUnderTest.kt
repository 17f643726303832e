package com.obbetra.hisnkids

import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import com.obbetra.hisnkids.kids.manager.freshKidsModeManager
import com.obbetra.hisnkids.kids.manager.onboardedKidsModeManager
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.updater.AppUpdateManager
import kotlinx.coroutines.runBlocking
import org.junit.rules.TestRule
import stubs.server.BackupServer
import stubs.server.UpdateServer
import stubs.server.VideoPlatformServer

/** The three stand-in servers, with the app's settings pointing at them. */
class StandIns(private val platform: VideoPlatformServer = VideoPlatformServer()) {
    private val backup = BackupServer()
    private val update = UpdateServer()
    /** The platform stand-in's address, for a test that pointed the setting elsewhere. */
    var platformUrl = ""
        private set

    /**
     * Properties are set before AppUpdateManager.default is patched, since the patch reads the
     * update property back.
     */
    fun start() {
        platformUrl = platform.start()
        System.setProperty("hisnkids.platform.url", platformUrl)
        System.setProperty("hisnkids.backup.url", backup.start())
        System.setProperty("hisnkids.update.url", update.start())
        // AppUpdateManager.default read the setting once, maybe for an earlier test's stand-in.
        AppUpdateManager::class.java.getDeclaredField("updateCheckUrl").apply { isAccessible = true }
            .set(AppUpdateManager.default, System.getProperty("hisnkids.update.url"))
    }

    fun stop() {
        listOf("platform", "backup", "update").forEach { System.clearProperty("hisnkids.$it.url") }
        listOf(platform::stop, backup::stop, update::stop).forEach { it() }
    }
}

/**
 * Before the activity starts: a database with the test's [children] (none: a first start; the first one
 * active, parent PIN 1234), then HisnApp set up again on it (Robolectric made the app before).
 */
fun appState(children: (testName: String) -> List<ChildProfile>): TestRule = TestRule { base, d ->
    object : org.junit.runners.model.Statement() {
        override fun evaluate() {
            // children gets the test method's name, so one rule gives each test its own profiles.
            val list = children(d.methodName)
            if (list.isEmpty()) freshKidsModeManager()
            else onboardedKidsModeManager(list.first()).also { m -> runBlocking { list.drop(1).forEach { m.saveChildProfile(it) } } }
            // Called again so the app reads the database just built rather than the one it started
            // with.
            ApplicationProvider.getApplicationContext<HisnApp>().onCreate()
            base.evaluate()
        }
    }
}

/** createComposeRule's ComponentActivity is not in the app's manifest: this rule registers it first. */
fun componentActivityRegistered(): TestRule = TestRule { base, _ ->
    val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    // Registers when the rule is applied, before base runs; base is returned unchanged.
    shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    base
}

/** Room, Media3 and Compose advance only with their clocks: step them (bounded) until [done]. */
fun AndroidComposeTestRule<*, *>.stepUntil(steps: Int = 6000, done: () -> Boolean): Boolean = (1..steps).any {
    // Each step moves the Compose clock and the main looper 10 ms, so 6000 steps give 60 s of
    // clock. The short real sleep lets background threads progress. Returns false if done never
    // holds.
    mainClock.advanceTimeBy(10)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    Thread.sleep(2)
    done()
}
