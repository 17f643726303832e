/*
 * Tests AppUpdateManager's update check against a local UpdateServer, and its listing parser and
 * version comparison directly. managerFor starts a server, puts its address in hisnkids.update.url
 * before building the manager, and keeps the server so tearDown can stop it and clear the
 * property.
 */
package com.obbetra.hisnkids.updater

import android.app.Application
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.UpdateServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppUpdateManagerTest {
    private var server: UpdateServer? = null

    private fun managerFor(listing: UpdateServer): AppUpdateManager {
        server = listing
        System.setProperty("hisnkids.update.url", listing.start())
        return AppUpdateManager()
    }

    @After
    fun tearDown() {
        server?.stop()
        System.clearProperty("hisnkids.update.url")
    }

    @Test
    fun sameOrOlderListedVersionGivesNone() = runBlocking {
        val manager = managerFor(UpdateServer())
        assertNull(manager.checkForUpdates("1.2.0"))
        assertNull(manager.checkForUpdates("1.10"))
    }

    @Test
    fun serverErrorOrUnreachableServerGivesNone() = runBlocking {
        // A listing file that does not exist makes the server answer with an error, and after stop
        // the server cannot be reached; both give null, not an exception.
        val manager = managerFor(UpdateServer(File("stubs/data/no-such-listing.html")))
        assertNull(manager.checkForUpdates("1.0"))
        server!!.stop()
        assertNull(manager.checkForUpdates("1.0"))
    }

    @Test
    fun listingPageIsParsedForThisPackageOnly() {
        val manager = AppUpdateManager()
        // Entries for another package are ignored, and an entry for this package without a version
        // line gives null.
        val other = """<article class="public-app"><h3>Other</h3>الإصدار 9.9<a href="?r=get&amp;package=org.example.other">get</a></article>"""
        assertNull(manager.parseUpdateInfo(other))
        val noVersion = """<article class="public-app"><h3>H</h3><a href="?r=get&amp;package=com.obbetra.hisnkids">get</a></article>"""
        assertNull(manager.parseUpdateInfo(noVersion))
        // The matching entry is found after another package's; its relative link is resolved
        // against the listing site over https, and its name comes from the bold text.
        val page = other + """<article class="public-app x"><b>حصن</b> الإصدار 2.0.1 <a href="/apps/get?package=com.obbetra.hisnkids">get</a></article>"""
        assertEquals(
            UpdateInfo("2.0.1", "https://apps.updates.example/apps/get?package=com.obbetra.hisnkids", "حصن"),
            manager.parseUpdateInfo(page)
        )
        val plainHttp = """<article class="public-app"><h3>H</h3>الإصدار 2.1<a href="http://dl.example/?r=get&amp;package=com.obbetra.hisnkids&amp;v=2">get</a></article>"""
        // An http link is moved to https, and each &amp; in it is unescaped.
        assertEquals("https://dl.example/?r=get&package=com.obbetra.hisnkids&v=2", manager.parseUpdateInfo(plainHttp)?.downloadUrl)
    }

    @Test
    fun versionsCompareSegmentBySegmentAsNumbers() {
        val manager = AppUpdateManager()
        // 10 beats 7 as a number though "10" sorts before "7" as text; a trailing 0 segment does
        // not make a version newer, and here a non-numeric segment is not counted as newer.
        assertTrue(manager.isNewerVersion("1.1.10", "1.1.7"))
        assertTrue(manager.isNewerVersion("2", "1.9.9"))
        assertFalse(manager.isNewerVersion("1.2", "1.2.0"))
        assertFalse(manager.isNewerVersion("1.1.7", "1.1.10"))
        assertFalse(manager.isNewerVersion("1.2.beta", "1.2"))
    }
}
