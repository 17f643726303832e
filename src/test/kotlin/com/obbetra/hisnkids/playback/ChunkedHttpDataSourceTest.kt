/*
 * Checks ChunkedHttpDataSource, which splits a read into 2 MiB range requests when the URL's clen
 * parameter gives the total length, and otherwise opens upstream once for the whole resource. The
 * test serves a WAV file from a local server, rewrites every upstream request to it while keeping
 * position and length, and records each range opened through a transfer listener.
 */
package com.obbetra.hisnkids.playback

import android.app.Application
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DataSourceUtil
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.TransferListener
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.VideoPlatformServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChunkedHttpDataSourceTest {

    /** Reads [uri] through ChunkedHttpDataSource; the upstream fetches every request from [media] on the stand-in. */
    private fun read(uri: String, media: String): Pair<ByteArray, List<Pair<Long, Long>>> {
        // Each onTransferStart appends the position and length of one upstream open, which is how
        // the test observes the chunking.
        val opened = mutableListOf<Pair<Long, Long>>()
        // Only the URI is rewritten, so the requested URL's clen still drives chunking while the
        // bytes come from the local media file.
        val upstream = ResolvingDataSource.Factory(DefaultHttpDataSource.Factory()) { it.withUri(Uri.parse(media)) }
        val source = ChunkedHttpDataSource(upstream)
        source.addTransferListener(object : TransferListener {
            override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
            override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
                opened += dataSpec.position to dataSpec.length
            }
            override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytes: Int) {}
            override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
        })
        source.open(DataSpec(Uri.parse(uri)))
        val bytes = DataSourceUtil.readToEnd(source)
        source.close()
        return bytes to opened
    }

    @Test
    fun `fetches in 2 MiB ranges where the URL carries a length, and reads through otherwise`() {
        // The media must exceed 2 MiB for the expected second range to exist.
        val server = VideoPlatformServer(maxMediaSeconds = 15.0)
        val media = server.start() + "/media/rwArqam0001/p360.wav"
        try {
            val whole = URL(media).readBytes()
            val chunk = 2L * 1024 * 1024
            val (ranged, ranges) = read("https://rr1---sn-test.googlevideo.com/videoplayback?itag=18&clen=${whole.size}", media)
            assertArrayEquals(whole, ranged)
            // For a total size S the ranges are (0, 2 MiB) and (2 MiB, S − 2 MiB); for S = 3 MiB
            // the second would be (2097152, 1048576).
            assertEquals(listOf(0L to chunk, chunk to whole.size - chunk), ranges)

            val (plain, opens) = read(media, media)
            assertArrayEquals(whole, plain)
            // Without clen a single open covers everything, with its length left unset.
            assertEquals(listOf(0L to C.LENGTH_UNSET.toLong()), opens)
        } finally {
            server.stop()
        }
    }
}
