/*
 * Plays streams from a local video platform server through HisnPlayer under Robolectric and checks
 * playback state, stream merging, error reporting and each audio processing mode. The companion
 * starts the server once per class and sets the hisnkids.platform.url system property to its base
 * URL before any test fetches stream details. Each test creates a player and sets the audio mode
 * and quality before playStream. It then drives the player with runUntil or runToEnd and releases
 * it. PCM reaching the audio sink is captured and compared with the source samples.
 */
package com.obbetra.hisnkids.playback

import android.app.Application
import androidx.media3.common.Player
import com.obbetra.hisnkids.audio.AudioPreparationState
import com.obbetra.hisnkids.audio.AudioProcessingMode
import com.obbetra.hisnkids.extractor.NewPipeVideoPlatformRepository
import com.obbetra.hisnkids.extractor.model.StreamDetails
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.VideoPlatformServer

/** HisnPlayer against the video platform stand-in, whose streams are 16-bit PCM WAV (a tone with noise). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HisnPlayerTest {

    /**
     * Fetches stream details and throws on failure, so a server problem fails the test here.
     */
    private fun details(id: String): StreamDetails = runBlocking { NewPipeVideoPlatformRepository().getStreamInfo(id).getOrThrow() }

    /**
     * The capture is opened before playStream so it sees the whole run, and use closes it even
     * when an assertion fails.
     */
    private fun HisnPlayer.playOnce(details: StreamDetails): ShortArray = AudioTrackCapture().use { capture ->
        playStream(details)
        assertTrue(runToEnd())
        capture.samples()
    }

    @Test
    fun `plays, pauses, seeks and releases a progressive stream, reporting its state`() {
        val player = newPlayer()
        val seen = mutableListOf<PlaybackState>()
        // An unconfined collector runs on each emission straight away, so seen keeps intermediate
        // states that the final value would not show.
        CoroutineScope(Dispatchers.Unconfined).launch { player.playbackState.collect { seen += it } }
        player.setAudioMode(AudioProcessingMode.ORIGINAL)
        val details = details(SINGLE_TRACK)
        player.playStream(details)
        // Pausing straight after playStream lets the test check a ready, not-playing state; the
        // 1500 ms duration matches the server's 1.5-second media cap.
        player.pause()
        assertTrue(player.runUntil { exoPlayer.playbackState == Player.STATE_READY })
        assertEquals(details.title, player.playbackState.value.videoTitle)
        assertEquals(1500L, player.playbackState.value.durationMs)
        assertFalse(player.playbackState.value.isPlaying)
        // A quality or audio track change while paused keeps the player paused.
        player.setQuality(PlaybackQuality.MEDIUM)
        player.setAudioTrack(null)
        assertTrue(player.runUntil { exoPlayer.playbackState == Player.STATE_READY })
        assertFalse(player.exoPlayer.playWhenReady)

        player.seekTo(1000)
        // Both READY and a reported position of exactly 1000 ms are awaited, so play resumes from
        // the seek target.
        assertTrue(player.runUntil { exoPlayer.playbackState == Player.STATE_READY && playbackState.value.currentPositionMs == 1000L })
        player.play()
        assertTrue(player.runToEnd())
        // seen must hold a playing state at or past 1000 ms; at the end the position equals the
        // 1500 ms duration and no error is set.
        assertTrue(seen.any { it.isPlaying && it.currentPositionMs >= 1000L })
        val state = player.playbackState.value
        assertFalse(state.isPlaying)
        assertEquals(1500L, state.currentPositionMs)
        assertNull(state.error)
        player.release()
        assertTrue(player.exoPlayer.isReleased)
    }

    @Test
    fun `merges a video stream with the Arabic audio stream`() {
        val player = newPlayer()
        player.setAudioMode(AudioProcessingMode.ORIGINAL)
        // An RMS above 1000 shows that audible audio from the merged streams reached the sink.
        assertTrue(rms(player.playOnce(details(TWO_TRACKS))) > 1000) // the merged audio reaches the sink
        assertNull(player.playbackState.value.error)
        player.release()
    }

    @Test
    fun `a stream url that fails reports an error`() {
        val player = newPlayer()
        val good = details(SINGLE_TRACK)
        // Replacing the id in each video URL with missing0001 keeps the format but points at
        // absent media; runToEnd still returns true and the error lands in the state.
        player.playStream(good.copy(videoStreams = good.videoStreams.map { it.copy(url = it.url.replace(SINGLE_TRACK, "missing0001")) }))
        assertTrue(player.runToEnd())
        assertNotNull(player.playbackState.value.error)
        assertFalse(player.playbackState.value.isPlaying)
        player.release()
    }

    @Test
    fun `ORIGINAL passes the PCM through, TEST_GAIN halves it, MUTE silences it`() {
        // The reference samples come straight from the 360 progressive URL; the sample-by-sample
        // comparison expects DATA_SAVER to play that same file.
        val source = wavSamples(details(SINGLE_TRACK).findBestProgressiveVideoStream(360)!!.url)
        val skip = 2000 // the sink fades the first 20 ms in
        for (mode in listOf(AudioProcessingMode.ORIGINAL, AudioProcessingMode.TEST_GAIN, AudioProcessingMode.MUTE)) {
            val player = newPlayer()
            player.setAudioMode(mode)
            player.setQuality(PlaybackQuality.DATA_SAVER)
            val out = player.playOnce(details(SINGLE_TRACK))
            val expected = when (mode) {
                AudioProcessingMode.ORIGINAL -> source
                // The scale by 0.5 truncates toward zero, so 1001 becomes 500 and -1001 becomes
                // -500.
                AudioProcessingMode.TEST_GAIN -> ShortArray(source.size) { (source[it] * 0.5f).toInt().toShort() }
                else -> ShortArray(source.size)
            }
            // Only indices from 2000 up to the source length are compared; any output past the
            // source length is ignored.
            assertArrayEquals(mode.name, expected.copyOfRange(skip, source.size), out.copyOfRange(skip, source.size))
            val diagnostics = player.playbackState.value.pcmDiagnostics
            assertEquals(mode, diagnostics.currentMode)
            assertEquals(44100, diagnostics.sampleRateHz)
            // Each 16-bit sample is two bytes, so the processed byte count is twice the sample
            // count.
            assertEquals(source.size * 2L, player.audioProcessor.diagnostics.value.totalBytesProcessed)
            assertEquals(AudioPreparationState.READY, player.audioProcessor.preparationState.value)
            player.release()
        }
    }

    @Test
    fun `REDUCE_MUSIC and VOICE_ONLY run the DTLN models and strongly reduce a steady tone with noise`() {
        // One engine is shared by the players for both modes.
        val engine = assetDtlnEngine()
        for (mode in listOf(AudioProcessingMode.REDUCE_MUSIC, AudioProcessingMode.VOICE_ONLY)) {
            val player = newPlayer(engine)
            player.setAudioMode(mode)
            // Robolectric's AudioTrack takes PCM at once; the simulated delay paces the sink as a real
            // track would, so the DTLN worker keeps up with the input.
            player.setSimulatedDelay(100)
            val source = wavSamples(details(SINGLE_TRACK).findBestProgressiveVideoStream(360)!!.url)
            player.setQuality(PlaybackQuality.DATA_SAVER)
            val out = player.playOnce(details(SINGLE_TRACK))
            val half = out.size / 2
            // Only the second half of the output is measured and it must fall below a twentieth of
            // the source RMS; more than half of those samples must also be non-zero, so plain
            // silence would fail.
            assertTrue(mode.name, rms(out, half) < rms(source) / 20)
            assertTrue(mode.name, (half until out.size).count { out[it].toInt() != 0 } > half / 2)
            assertEquals(AudioPreparationState.READY, player.audioProcessor.preparationState.value)
            assertEquals(mode, player.playbackState.value.audioMode)
            player.release()
        }
    }

    @Test
    fun `with no models the engine fails safe to silence and ORIGINAL still plays`() {
        val player = newPlayer() // HisnApp's fallback: an engine without model data
        player.setAudioMode(AudioProcessingMode.REDUCE_MUSIC)
        val reduced = player.playOnce(details(SINGLE_TRACK))
        // preparationState may reach FAILED only after playback ends, hence the wait; every sample
        // played in the meantime is zero.
        assertTrue(player.runUntil { audioProcessor.preparationState.value == AudioPreparationState.FAILED })
        assertTrue(reduced.all { it.toInt() == 0 })

        player.setAudioMode(AudioProcessingMode.ORIGINAL)
        // Switching to ORIGINAL on the same player must bring back audible output.
        assertTrue(rms(player.playOnce(details(SINGLE_TRACK))) > 1000)
        player.release()
    }

    companion object {
        private const val SINGLE_TRACK = "rwArqam0001"
        private const val TWO_TRACKS = "rwHuruf0001"
        /**
         * The 1.5-second media cap is where the 1500 ms duration asserted above comes from.
         */
        private val server = VideoPlatformServer(maxMediaSeconds = 1.5)

        @JvmStatic
        @BeforeClass
        fun startPlatform() {
            System.setProperty("hisnkids.platform.url", server.start())
        }

        @JvmStatic
        @AfterClass
        fun stopPlatform() {
            // Clearing the property keeps the stopped server's URL from reaching later test
            // classes in the same JVM.
            System.clearProperty("hisnkids.platform.url")
            server.stop()
        }
    }
}
