/*
 * Downloads one video end to end through OfflineVideoManager against a local VideoPlatformServer,
 * then deletes it. The repository fetches the stream details, and startDownload takes them with a
 * VideoSummary. The test then polls the manager's state flows. downloadsInProgress must list the
 * id at some point and be empty at the end, allOfflineVideos must hold exactly the saved entry,
 * and totalStorageUsed must match the file on disk. Deletion must then remove the file, the stored
 * entry and the local stream details, and bring the storage total back to zero.
 */
package com.obbetra.hisnkids.playback

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.obbetra.hisnkids.data.KidsDatabase
import com.obbetra.hisnkids.extractor.NewPipeVideoPlatformRepository
import com.obbetra.hisnkids.extractor.model.VideoSummary
import com.obbetra.hisnkids.kids.manager.freshKidsModeManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.VideoPlatformServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OfflineVideoManagerTest {

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds, then checks the condition once
     * more so a late change still counts.
     */
    private fun waitFor(condition: () -> Boolean): Boolean {
        repeat(500) { if (condition()) return true; Thread.sleep(10) }
        return condition()
    }

    @Test
    fun `a download reports its progress and the storage it takes, and deleting removes its files`() {
        freshKidsModeManager()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val manager = OfflineVideoManager(context, KidsDatabase.getInstance(context).offlineVideoDao())
        val progress = mutableListOf<Map<String, Float>>()
        // Unconfined starts the collector on this thread, so every emitted map from the first
        // value on lands in progress for the check after the download.
        CoroutineScope(Dispatchers.Unconfined).launch { manager.downloadsInProgress.collect { progress += it } }

        val server = VideoPlatformServer(maxMediaSeconds = 1.0)
        System.setProperty("hisnkids.platform.url", server.start())
        val id = "rwArqam0001"
        // The finally block clears the property and stops the server even if the wait fails, so
        // later tests do not see this address.
        try {
            val details = runBlocking { NewPipeVideoPlatformRepository().getStreamInfo(id).getOrThrow() }
            manager.startDownload(VideoSummary(id, details.title, details.channelId, details.channelName), details)
            assertTrue(waitFor { manager.allOfflineVideos.value.any { it.videoId == id } && manager.downloadsInProgress.value.isEmpty() })
        } finally {
            System.clearProperty("hisnkids.platform.url")
            server.stop()
        }
        assertTrue(progress.any { id in it })
        val saved = manager.allOfflineVideos.value.single()
        assertTrue(runBlocking { manager.isDownloaded(id) })
        // Only one video is saved, so the total must equal its file length, and its recorded size
        // must exceed 44100 * 4 = 176400 bytes.
        assertTrue(waitFor { manager.totalStorageUsed.value == File(saved.localFilePath).length() && saved.fileSizeBytes > 44100 * 4 })

        runBlocking { manager.deleteOfflineVideo(id) }
        assertFalse(File(saved.localFilePath).exists())
        assertFalse(runBlocking { manager.isDownloaded(id) })
        assertNull(runBlocking { manager.getLocalStreamDetails(id) })
        assertTrue(waitFor { manager.allOfflineVideos.value.isEmpty() && manager.totalStorageUsed.value == 0L })
    }
}
