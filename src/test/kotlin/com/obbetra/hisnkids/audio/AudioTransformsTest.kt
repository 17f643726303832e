/*
 * Tests the audio pipeline's numeric parts with synthetic tones: a 512-point real FFT and its
 * inverse, a FIR low-pass filter, and AudioFormatAdapter's conversion between 44.1 kHz stereo and
 * 16 kHz mono. It also covers the adapter's state carried across chunks, DTLN overlap-add with
 * IdentityDtlnModels, AudioInferenceBuffer overflow and the benchmark runner. Helpers build sines,
 * take peaks after a filter warm-up, estimate frequency from upward zero crossings, and pack mono
 * floats as interleaved 16-bit little-endian stereo.
 */
package com.obbetra.hisnkids.audio

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AudioTransformsTest {

    private fun sine(n: Int, hz: Double, rate: Int, amp: Double = 1.0) =
        FloatArray(n) { (amp * sin(2 * PI * hz * it / rate)).toFloat() }

    /**
     * Starting at `from` skips the filter's start-up transient.
     */
    private fun peak(a: FloatArray, from: Int, to: Int = a.size) = (from until to).maxOf { abs(a[it]) }

    /**
     * Counts negative-to-non-negative steps, one per cycle, from sample 100 on. A tone of f Hz at
     * rate r gives about f*(size-100)/r crossings.
     */
    private fun crossings(a: FloatArray) = (100 until a.size).count { a[it - 1] < 0f && a[it] >= 0f }

    private fun stereoPcm(mono: FloatArray): ByteBuffer {
        val b = ByteBuffer.allocate(mono.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        // Each sample is scaled by 32767, truncated, and written twice (left, right), giving 4
        // bytes per frame.
        mono.forEach { val s = (it * 32767).toInt().toShort(); b.putShort(s).putShort(s) }
        // flip sets the limit to the bytes written, so the adapter reads them from position 0.
        return b.also { it.flip() }
    }

    @Test
    fun fftFindsTheToneBinAndInverseGivesTheSignalBack() {
        val fft = FastFourierTransform(512)
        val x = FloatArray(512) { (kotlin.math.cos(2 * PI * 8 * it / 512) + 0.1 * sin(2 * PI * 40 * it / 512)).toFloat() }
        val re = FloatArray(257); val im = FloatArray(257); val mag = FloatArray(257)
        fft.rfft(x, re, im, mag)
        // A unit cosine at bin 8 of a 512-point transform has magnitude N/2 = 256. The 0.1 sine at
        // bin 40 gives 25.6, and 257 = N/2+1 bins cover a real input.
        assertEquals(256f, mag[8], 0.01f)
        assertEquals(25.6f, mag[40], 0.01f)
        assertTrue((0 until 257).filter { it != 8 && it != 40 }.all { mag[it] < 0.01f })
        val back = FloatArray(512)
        fft.irfft(re, im, back)
        // Matching x to 1e-5 shows that irfft applies the 1/N scaling itself.
        assertArrayEquals(x, back, 1e-5f)
    }

    @Test
    fun firLowPassKeepsLowToneAndRemovesHighTone() {
        val low = sine(4410, 500.0, 44100)
        val high = sine(4410, 15000.0, 44100)
        FirLowPass(44100, 7000.0).process(low)
        FirLowPass(44100, 7000.0).process(high)
        // 500 Hz sits below the 7 kHz cutoff and keeps its amplitude once the first 200 samples
        // are skipped. 15 kHz is removed.
        assertEquals(1f, peak(low, 200), 0.02f)
        assertTrue(peak(high, 200) < 0.01f)
    }

    @Test
    fun formatAdapterConvertsStereo44kTo16kMonoAndBack() {
        val adapter = AudioFormatAdapter(44100, 2, 16000, 1)
        val mono16k = adapter.adaptInputAllTo16kMono(stereoPcm(sine(44100, 1000.0, 44100, 0.5)))
        assertEquals(16000f, mono16k.size.toFloat(), 2f)
        assertEquals(0.5f, peak(mono16k, 100), 0.02f)
        // A 1 kHz tone over 16000-100 samples at 16 kHz gives 993.75 crossings.
        assertEquals(1000f * (16000 - 100) / 16000, crossings(mono16k).toFloat(), 2f)

        // Each 128-sample hop at 16 kHz becomes about 352.8 stereo frames (x2.75625), so 3 frames
        // of 4 bytes per input sample, plus 4096 bytes, is enough room.
        val out = ByteBuffer.allocate(mono16k.size / 128 * 128 * 3 * 4 + 4096)
        for (hop in 0 until mono16k.size / 128) {
            adapter.adaptOutputFrom16kMono(mono16k.copyOfRange(hop * 128, hop * 128 + 128), 128, out)
        }
        out.flip()
        val shorts = out.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val left = FloatArray(shorts.remaining() / 2) { shorts.get(2 * it) / 32767f }
        assertTrue((0 until left.size).all { shorts.get(2 * it) == shorts.get(2 * it + 1) })
        // Only whole hops are fed. For example, 125 hops give 16000 samples and about 44100 output
        // frames.
        assertEquals(mono16k.size / 128 * 128 * 44100f / 16000f, left.size.toFloat(), 3f)
        assertEquals(0.5f, peak(left, 300), 0.03f)
        // Crossings per (size-100) frames, multiplied by 44100, recover the tone in Hz.
        assertEquals(1000f, crossings(left) * 44100f / (left.size - 100), 3f)
    }

    @Test
    fun streamingDownsamplingFiltersOutToneAboveTheNewNyquist() {
        val adapter = AudioFormatAdapter()
        val out = FloatArray(2000)
        val input = stereoPcm(sine(4410, 12000.0, 44100, 0.5))
        val n = adapter.adaptInputTo16kMono(input, out)
        // 4410 input frames x 16000/44100 = 1600 output samples.
        assertEquals(1600f, n.toFloat(), 1f)
        // 12 kHz is above the new 8 kHz Nyquist limit. Unless filtered, it would alias into the
        // output.
        assertTrue(peak(out, 100, n) < 0.01f)
    }

    @Test
    fun resamplingCarriesPhaseAndFilterAcrossBuffers() {
        val signal = sine(11000, 440.0, 44100, 0.3).zip(sine(11000, 3100.0, 44100, 0.2)) { a, b -> a + b }.toFloatArray()
        val whole = AudioFormatAdapter().adaptInputAllTo16kMono(stereoPcm(signal))
        val chunked = AudioFormatAdapter()
        // The odd sizes, and the remainder of 11000-7868 = 3132, make chunk edges fall mid-cycle.
        val pieces = listOf(441, 1000, 17, 4410, 2000).let { sizes ->
            var at = 0
            (sizes + (signal.size - sizes.sum())).map { size ->
                chunked.adaptInputAllTo16kMono(stereoPcm(signal.copyOfRange(at, at + size))).also { at += size }
            }
        }
        val joined = pieces.fold(FloatArray(0)) { acc, p -> acc + p }
        // Equal length shows the resampling position carries across calls, and equal values show
        // the filter history does too.
        assertEquals(whole.size, joined.size)
        assertArrayEquals(whole, joined, 1e-4f)
    }

    @Test
    fun engineOverlapAddRebuildsTheInputDelayedByThreeHops() {
        val engine = DtlnAudioSeparationEngine(IdentityDtlnModels.model1, IdentityDtlnModels.model2)
        val x = FloatArray(128 * 40) { (0.4 * sin(2 * PI * 300 * it / 16000) + 0.2 * sin(2 * PI * 2500 * it / 16000)).toFloat() }
        val y = engine.processFullTrack(x)
        // Identity models give the input back shifted by 3 hops of 128 = 384 samples. The check
        // runs from that delay up to 3 hops before the end.
        for (t in 384 until 128 * 37) assertEquals("sample $t", x[t - 384], y[t], 1e-5f)
        engine.release()
    }

    @Test
    fun inferenceBufferPushedPastItsRingKeepsTheNewestFrames() {
        val buffer = AudioInferenceBuffer(16000, 1, windowSizeFrames = 4, hopSizeFrames = 2)
        val pcm = ByteBuffer.allocate(80).order(ByteOrder.LITTLE_ENDIAN)
        // Sample i holds i*100, so a value identifies its frame.
        repeat(40) { pcm.putShort((it * 100).toShort()) }
        pcm.flip()
        assertEquals(40, buffer.pushInput(pcm))
        // The ring holds 32 frames, so frames 0 to 7 were overwritten and frame 8 is the oldest.
        val window = FloatArray(4)
        repeat(2) { assertTrue(buffer.extractInferenceWindow(window)) }
        // The oldest frame is 8. The second extraction starts one 2-frame hop later, at frame 10,
        // so window[1] is frame 11 (value 1100) times the 0.75 factor.
        assertEquals(1100 / 32768f * 0.75f, window[1], 1e-6f)
    }

    @Test
    fun benchmarkRunnerMeasuresTheDtlnEngine() {
        val engine = DtlnAudioSeparationEngine(
            model1Path = File("target/assets/models/dtln/model_1.onnx").absolutePath,
            model2Path = File("target/assets/models/dtln/model_2.onnx").absolutePath,
        )
        val metrics = AudioSeparationBenchmarkRunner().runBenchmark(engine, iterations = 10)
        assertTrue(metrics.p95InferenceLatencyMs <= metrics.maxInferenceLatencyMs)
        // The divisor 8.0 equals a 128-sample hop at 16 kHz, which is 8 ms.
        assertEquals(metrics.avgInferenceLatencyMs / 8.0, metrics.rtf, 1e-9)
        // Latencies keep their fractions of a millisecond.
        assertTrue(metrics.p95InferenceLatencyMs % 1.0 != 0.0)
        // The runner releases the candidate when it is done.
        assertTrue(runCatching { engine.processHop(FloatArray(128), FloatArray(128)) }.exceptionOrNull() is IllegalStateException)
    }
}
