/*
 * Splits interleaved 16-bit PCM into overlapping Hann-windowed float frames for a model, then
 * rebuilds an output stream from the processed frames by weighted overlap-add. Callers push input,
 * extract a window whenever one is pending, submit the processed window, and pull output. Each
 * extraction consumes one hop and each submission makes one hop readable. The methods lock on the
 * instance, so pushing and pulling can run on different threads.
 */
package com.obbetra.hisnkids.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.cos

class AudioInferenceBuffer(
    val sampleRate: Int = 44100,
    val channelCount: Int = 2,
    val windowSizeFrames: Int = 4096,
    val hopSizeFrames: Int = 2048
) {
    init {
        // A hop of 2048 on a 4096 window gives 50% overlap between consecutive windows.
        require(hopSizeFrames in 1..windowSizeFrames) { "hopSizeFrames must be in 1..windowSizeFrames" }
        require(channelCount in 1..2) { "channelCount must be 1 or 2" }
    }

    private val bytesPerFrame = channelCount * 2

    // Hann window, applied on analysis and again on overlap-add synthesis.
    private val windowCoefficients: FloatArray = FloatArray(windowSizeFrames) { i ->
        (0.5 * (1.0 - cos(2.0 * Math.PI * i / (windowSizeFrames - 1)))).toFloat()
    }

    /**
     * Ring holds 8 windows; pushing more than this unread overwrites the oldest frames, which are
     * then no longer counted as available.
     */
    private val inputRingCapacityFrames = windowSizeFrames * 8
    /**
     * Interleaved by frame: frame f occupies the channelCount entries starting at f *
     * channelCount.
     */
    private val inputRingBuffer = ShortArray(inputRingCapacityFrames * channelCount)
    private var inputWritePos = 0
    /**
     * Count of unread frames ending just before inputWritePos, capped at the ring capacity.
     */
    private var inputFramesAvailable = 0

    private val outputRingCapacityFrames = windowSizeFrames * 8
    private val outputRingAccumulator = FloatArray(outputRingCapacityFrames * channelCount)
    /**
     * Per-frame sum of squared window weights added so far; pullOutput divides by it to undo the
     * analysis and synthesis windowing.
     */
    private val outputWindowSum = FloatArray(outputRingCapacityFrames)
    private var outputReadPos = 0
    /**
     * Frames committed for reading, starting at outputReadPos; window tails beyond this count keep
     * accumulating.
     */
    private var outputFramesAvailable = 0

    var underrunCount = 0
        private set
    var totalChunksInferred: Long = 0
        private set
    var totalFramesIngested: Long = 0
        private set
    var totalFramesProduced: Long = 0
        private set

    /**
     * With the defaults, (4096 - 2048) / 44100 * 1000 ≈ 46.4 ms.
     */
    val algorithmicLatencyMs: Float
        get() = (windowSizeFrames - hopSizeFrames).toFloat() / sampleRate * 1000f

    @Synchronized
    fun pushInput(input: ByteBuffer): Int {
        val framesToPush = input.remaining() / bytesPerFrame
        if (framesToPush == 0) return 0

        input.order(ByteOrder.LITTLE_ENDIAN)
        val sb = input.asShortBuffer()
        repeat(framesToPush) {
            val base = inputWritePos * channelCount
            repeat(channelCount) {
                inputRingBuffer[base + it] = sb.get()
            }
            inputWritePos = (inputWritePos + 1) % inputRingCapacityFrames
        }

        inputFramesAvailable = (inputFramesAvailable + framesToPush).coerceAtMost(inputRingCapacityFrames)
        totalFramesIngested += framesToPush

        // The short view does not move input, so its position is advanced past the consumed
        // frames; a trailing partial frame stays in the buffer.
        input.position(input.position() + framesToPush * bytesPerFrame)
        return framesToPush
    }

    @Synchronized
    fun hasPendingInferenceChunk(): Boolean {
        return inputFramesAvailable >= windowSizeFrames
    }

    /**
     * Returns false without consuming anything when the destination is too small or fewer than a
     * window of frames are unread.
     */
    fun extractInferenceWindow(destination: FloatArray): Boolean {
        synchronized(this) {
            if (destination.size < windowSizeFrames * channelCount) return false
            if (inputFramesAvailable < windowSizeFrames) return false

            // Oldest unread frame is the write position minus the available count, wrapped; adding
            // the capacity keeps the modulo operand non-negative.
            var startPos = (inputWritePos - inputFramesAvailable + inputRingCapacityFrames) % inputRingCapacityFrames
            var destPos = 0

            for (i in 0 until windowSizeFrames) {
                val base = startPos * channelCount
                val coeff = windowCoefficients[i]
                for (c in 0 until channelCount) {
                    destination[destPos++] = (inputRingBuffer[base + c].toFloat() / 32768f) * coeff
                }
                startPos = (startPos + 1) % inputRingCapacityFrames
            }

            // Consumes only one hop, so the next window reuses the last windowSizeFrames -
            // hopSizeFrames frames.
            inputFramesAvailable -= hopSizeFrames
            totalChunksInferred++
            return true
        }
    }

    @Synchronized
    fun submitProcessedWindow(processedSamples: FloatArray) {
        require(processedSamples.size >= windowSizeFrames * channelCount) {
            "processedSamples size must be at least windowSizeFrames * channelCount"
        }

        // Each window starts right after the committed region, so it overlaps the previous
        // window's uncommitted tail.
        var writePos = (outputReadPos + outputFramesAvailable) % outputRingCapacityFrames
        var srcPos = 0

        for (i in 0 until windowSizeFrames) {
            val base = writePos * channelCount
            val coeff = windowCoefficients[i]
            for (c in 0 until channelCount) {
                outputRingAccumulator[base + c] += processedSamples[srcPos++] * coeff
            }
            // Squared because each frame is weighted once at extraction and again here.
            outputWindowSum[writePos] += coeff * coeff
            writePos = (writePos + 1) % outputRingCapacityFrames
        }

        // Only one hop becomes readable; the rest of the window waits for later windows to add to
        // it.
        outputFramesAvailable += hopSizeFrames
    }

    @Synchronized
    fun pullOutput(destination: ByteBuffer, maxBytes: Int): Int {
        val framesRequested = maxBytes / bytesPerFrame
        // At most one hop is released per call.
        val framesReady = outputFramesAvailable.coerceAtMost(hopSizeFrames)

        if (framesReady == 0) {
            // Counts each call that finds nothing ready.
            underrunCount++
            return 0
        }

        val framesToRead = framesRequested.coerceAtMost(framesReady)

        destination.order(ByteOrder.LITTLE_ENDIAN)
        repeat(framesToRead) {
            val base = outputReadPos * channelCount
            val windowSum = outputWindowSum[outputReadPos]
            // Near-zero sums fall back to 1 to avoid dividing by zero; an example is frame 0 of
            // the first window, whose Hann weight is 0.
            val norm = if (windowSum > 1e-4f) windowSum else 1.0f

            for (c in 0 until channelCount) {
                val valFloat = outputRingAccumulator[base + c] / norm
                val short = (valFloat * 32767f).toInt().coerceIn(-32768, 32767).toShort()
                destination.putShort(short)

                // Cleared after reading, so the slot starts empty when the ring wraps and a later
                // window accumulates there.
                outputRingAccumulator[base + c] = 0f
            }
            outputWindowSum[outputReadPos] = 0f
            outputReadPos = (outputReadPos + 1) % outputRingCapacityFrames
        }

        outputFramesAvailable -= framesToRead
        totalFramesProduced += framesToRead

        return framesToRead * bytesPerFrame
    }

    @Synchronized
    fun flush() {
        inputWritePos = 0
        inputFramesAvailable = 0
        inputRingBuffer.fill(0)

        outputReadPos = 0
        outputFramesAvailable = 0
        outputRingAccumulator.fill(0f)
        outputWindowSum.fill(0f)
    }
}
