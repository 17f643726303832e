/*
 * Runs CloudBackupManager against a local BackupServer whose URL is passed in through the
 * hisnkids.backup.url system property. The server is started and stopped around every test.
 * Databases come from freshKidsModeManager or onboardedKidsModeManager, which drop the singletons
 * and delete hisn_kids.db first. The tests cover a full backup and restore onto a fresh database,
 * restore failures that change nothing, email hashing and payload sealing, and import of partial
 * JSON.
 */
package com.obbetra.hisnkids.backup

import android.app.Application
import com.obbetra.hisnkids.kids.manager.KidsModeManager
import com.obbetra.hisnkids.kids.manager.freshKidsModeManager
import com.obbetra.hisnkids.kids.manager.onboardedKidsModeManager
import com.obbetra.hisnkids.kids.model.ChannelStatus
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.kids.model.WatchHistoryEntry
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.BackupServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CloudBackupManagerTest {
    /**
     * JUnit builds a new test instance per method, so each test gets its own server.
     */
    private val server = BackupServer()
    private lateinit var baseUrl: String

    /**
     * Every suspend call gets a 20 s limit, so a hung request fails the test with a timeout
     * instead of blocking it.
     */
    private fun <T> await(block: suspend () -> T): T = runBlocking { withTimeout(20_000) { block() } }

    @Before
    fun startServer() {
        baseUrl = server.start()
        // The URL is known only after start, so the property is set afterwards and before any
        // manager is used.
        System.setProperty("hisnkids.backup.url", baseUrl)
    }

    @After
    fun stopServer() {
        server.stop()
        // Cleared so later tests in the same JVM do not reach a stopped server.
        System.clearProperty("hisnkids.backup.url")
    }

    /** A parent with PIN 1234 and one child who follows a channel, has a favourite, a rule and a watched video. */
    private fun filledKidsModeManager(): KidsModeManager = onboardedKidsModeManager(ChildProfile(name = "سارة", birthYear = 2019)).also { m ->
        val id = m.activeProfile.value!!.id
        // The four writes run in order inside one blocking call, all for the active child's id.
        await {
            m.followChannel(id, "UCchannel0000000000000001", "قناة الحروف")
            m.toggleFavorite(id, "vid00000001", "الحروف", "قناة الحروف", null, 240)
            m.setChannelRule("UCchannel0000000000000002", "قناة أخرى", ChannelStatus.BLOCKED)
            m.recordWatchHistory(WatchHistoryEntry(childProfileId = id, videoId = "vid00000001", videoTitle = "الحروف",
                channelName = "قناة الحروف", watchedDurationSeconds = 120, completed = true))
        }
    }

    /** What the restore through the dashboard does not show: the backup is sealed on the server, and every section comes back. */
    @Test
    fun backupIsSealedOnTheServerAndEverySectionComesBackOnAFreshDatabase() {
        val before = filledKidsModeManager().database
        val manager = CloudBackupManager(before)
        // The email's spaces and capitals are dropped before storing. The returned time equals
        // lastBackupTimestamp, as checked below.
        val time = await { manager.backupToCloud(" Parent@Example.com ") }.getOrThrow()
        val settingsBefore = await { before.parentSettingsDao().getSettings() }!!
        assertEquals("parent@example.com" to time, settingsBefore.backupEmail to settingsBefore.lastBackupTimestamp)
        // Asks the server directly, by blind hash, for what it stores, without going through the
        // manager.
        val form = FormBody.Builder().add("action", "restore")
            .add("email_hash", manager.computeBlindEmailHash("parent@example.com")).build()
        val reply = OkHttpClient().newCall(Request.Builder().url("$baseUrl/api/backup.php").post(form).build()).execute()
        // The child's name must not appear in the stored payload.
        assertFalse(JSONObject(reply.body!!.string()).getString("payload").contains("سارة"))

        // This closes the KidsDatabase singleton that `before` points to, so `before` must not be
        // used after this line.
        val fresh = freshKidsModeManager()
        val database = fresh.database
        val result = await { CloudBackupManager(database).restoreFromCloud("parent@example.com") }.getOrThrow()

        assertEquals(CloudRestoreResult(true, 1, 1, 1, "تمت استعادة 1 أطفال و 1 قنوات بنجاح"), result)
        assertEquals("قناة الحروف", await { database.followedChannelDao().getAll() }.single().channelName)
        assertEquals(240L, await { database.favoriteVideoDao().getAll() }.single().durationSeconds)
        assertEquals(ChannelStatus.BLOCKED, await { database.channelRuleDao().getAllList() }.single().status)
        assertEquals(120L, await { database.watchHistoryDao().getAllRecent(10) }.single().watchedDurationSeconds)
        // The PIN hash is restored unchanged. After loadInitialState reads the settings back, PIN
        // 1234 verifies on the fresh manager.
        assertEquals(settingsBefore.parentPinHash, await { database.parentSettingsDao().getSettings() }!!.parentPinHash)
        await { fresh.loadInitialState() }
        assertTrue(fresh.verifyParentPin("1234"))
    }

    @Test
    fun restoreWithUnknownOrInvalidEmailReportsAndChangesNothing() {
        await { CloudBackupManager(filledKidsModeManager().database).backupToCloud("parent@example.com") }.getOrThrow()
        val database = freshKidsModeManager().database
        val manager = CloudBackupManager(database)
        val settings = await { database.parentSettingsDao().getSettings() }

        // No backup exists under this email's hash, so the result carries the not-found message.
        val unknown = await { manager.restoreFromCloud("other@example.com") }
        assertEquals("لم يتم العثور على نسخة احتياطية مرتبطة بهذا البريد", unknown.exceptionOrNull()?.message)
        // An email without '@' fails with IllegalArgumentException.
        val invalid = await { manager.restoreFromCloud("parent-example.com") }
        assertTrue(invalid.exceptionOrNull() is IllegalArgumentException)

        // Neither failed restore wrote anything: settings are equal to before, and there are no
        // profiles or history.
        assertEquals(settings, await { database.parentSettingsDao().getSettings() })
        assertTrue(await { database.childProfileDao().getAll() }.isEmpty())
        assertTrue(await { database.watchHistoryDao().getAllRecent(10) }.isEmpty())
    }

    @Test
    fun emailHashIgnoresCaseAndSpacesAndPayloadOnlyOpensWithItsEmail() {
        val manager = CloudBackupManager(freshKidsModeManager().database)
        // A leading space and upper case map to the same hash as the plain form. The result is 64
        // lowercase hex digits, i.e. 32 bytes.
        val hash = manager.computeBlindEmailHash(" Parent@Example.COM")
        assertEquals(hash, manager.computeBlindEmailHash("parent@example.com"))
        assertTrue(hash.matches(Regex("[0-9a-f]{64}")))
        assertNotEquals(hash, manager.computeBlindEmailHash("parent2@example.com"))

        val sealed = manager.encryptPayload("{\"a\":\"ب\"}", "parent@example.com")
        // Sealing the same text twice gives different results, so sealing is not deterministic.
        assertNotEquals(sealed, manager.encryptPayload("{\"a\":\"ب\"}", "parent@example.com"))
        // The email used to open the payload is normalised the same way.
        assertEquals("{\"a\":\"ب\"}", manager.decryptPayload(sealed, "PARENT@example.com "))
        assertTrue(runCatching { manager.decryptPayload(sealed, "other@example.com") }.isFailure)
        // A malformed payload is rejected specifically with IllegalArgumentException. A wrong
        // email may fail with any exception.
        assertTrue(runCatching { manager.decryptPayload("AAAA", "parent@example.com") }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun importWithMissingSectionsRestoresWhatIsThereWithDefaults() {
        val database = freshKidsModeManager().database
        val manager = CloudBackupManager(database)
        val settings = await { database.parentSettingsDao().getSettings() }
        // Truncated JSON fails, and the settings check below shows it left them unchanged.
        assertTrue(runCatching { await { manager.importDatabaseFromJson("{\"profiles\": [") } }.isFailure)

        // The profile lacks a birth year and limit. The first history entry has an empty videoId,
        // and the second lacks a child id.
        val json = """{"profiles":[{"name":"علي","ageGroup":"TEENS"}],
            "watchHistory":[{"videoId":""},{"videoId":"v1","videoTitle":"t","channelName":"c"}]}"""
        val result = await { manager.importDatabaseFromJson(json) }

        // One profile, no channels and one history entry: the entry with the empty videoId is not
        // imported.
        assertEquals(Triple(1, 0, 1), Triple(result.profilesCount, result.followedChannelsCount, result.historyCount))
        assertEquals(settings, await { database.parentSettingsDao().getSettings() })
        val child = await { database.childProfileDao().getAll() }.single()
        // The missing fields come back as birthYear 2020 and a 60-minute limit. The given TEENS
        // group is not kept: the stored group is AGE_6_8.
        assertEquals(listOf<Any>("علي", 2020, "AGE_6_8", 60), listOf(child.name, child.birthYear, child.ageGroup.name, child.dailyWatchLimitMinutes))
        // The entry without a child id is stored with childProfileId 1.
        assertEquals(1L, await { database.watchHistoryDao().getAllRecent(10) }.single().childProfileId)
    }
}
