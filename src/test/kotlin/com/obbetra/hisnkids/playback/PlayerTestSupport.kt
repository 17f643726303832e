package com.obbetra.hisnkids.playback

import android.content.Context
import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.test.core.app.ApplicationProvider
import com.obbetra.hisnkids.audio.AudioProcessingController
import com.obbetra.hisnkids.audio.DtlnAudioSeparationEngine
import com.obbetra.hisnkids.audio.HisnAudioProcessor
import java.io.ByteArrayOutputStream
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

/** A player built as HisnApp and MainActivity build it: one engine shared by processor and controller. */
internal fun newPlayer(engine: DtlnAudioSeparationEngine = DtlnAudioSeparationEngine()): HisnPlayer {
    val context = ApplicationProvider.getApplicationContext<Context>()
    // The default engine carries no model data, so the DTLN modes fail with it.
    return HisnPlayer(context, AudioProcessingController(engine, HisnAudioProcessor(engine)))
}

/** The DTLN engine from the app's assets, loaded and warmed up as HisnApp does. */
internal fun assetDtlnEngine(): DtlnAudioSeparationEngine {
    val assets = ApplicationProvider.getApplicationContext<Context>().assets
    return DtlnAudioSeparationEngine(
        assets.open("models/dtln/model_1.onnx").use { it.readBytes() },
        assets.open("models/dtln/model_2.onnx").use { it.readBytes() },
    ).also { it.load(); it.warmup() }
}

/** Media3 advances only with Robolectric's clock: step it (bounded) until [done]. */
internal fun HisnPlayer.runUntil(maxSteps: Int = 1500, done: HisnPlayer.() -> Boolean): Boolean {
    // Each step advances Robolectric's main looper by 10 ms and sleeps 2 ms of real time so the
    // loader and playback threads progress. 1500 steps are about 15 s of looper time.
    repeat(maxSteps) {
        if (done()) return true
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(2)
    }
    // One last check after the final step.
    return done()
}

/**
 * Also stops on a player error, so a failing stream does not run all 1500 steps.
 */
internal fun HisnPlayer.runToEnd() = runUntil { exoPlayer.playbackState == Player.STATE_ENDED || exoPlayer.playerError != null }

/** The URIs the player loads, in order. */
internal fun HisnPlayer.loadedUris(): MutableList<String> = Collections.synchronizedList(mutableListOf<String>()).also { uris ->
    exoPlayer.addAnalyticsListener(object : AnalyticsListener {
        override fun onLoadStarted(eventTime: AnalyticsListener.EventTime, info: LoadEventInfo, data: MediaLoadData) {
            uris += info.uri.toString()
        }
    })
}

/** Whether the playback thread has handled every command sent to it before this call (a pause, a seek). */
internal fun HisnPlayer.commandsTaken(): () -> Boolean {
    val taken = AtomicBoolean(false)
    // The message goes to the playback thread, which handles messages in order. Once it runs,
    // every command sent before it has been taken.
    exoPlayer.createMessage { _, _ -> taken.set(true) }.send()
    return taken::get
}

/** The PCM that reaches Robolectric's AudioTrack, i.e. what the audio sink (and its processor) put out. */
internal class AudioTrackCapture : AutoCloseable {
    private val bytes = ByteArrayOutputStream()
    /**
     * The listener can run off the test thread, so writes and reads both lock on bytes.
     */
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> synchronized(bytes) { bytes.write(data) } }

    init { ShadowAudioTrack.addAudioDataListener(listener) }

    fun samples(): ShortArray = synchronized(bytes) { bytes.toByteArray() }.toSamples()

    /**
     * ShadowAudioTrack's listener list is static; a listener left behind would capture other
     * tests' audio.
     */
    override fun close() = ShadowAudioTrack.removeAudioDataListener(listener)
}

internal fun ByteArray.toSamples(): ShortArray =
    ByteBuffer.wrap(this).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().let { b -> ShortArray(b.remaining()).also { b.get(it) } }

/** The 16-bit samples of a WAV the stand-in serves (after its 44-byte header). */
internal fun wavSamples(url: String): ShortArray = URL(url).readBytes().let { it.copyOfRange(44, it.size) }.toSamples()

/**
 * An empty range divides 0.0 by zero and yields NaN.
 */
internal fun rms(samples: ShortArray, from: Int = 0, to: Int = samples.size): Double =
    Math.sqrt((from until to).sumOf { samples[it].toDouble() * samples[it] } / (to - from))
