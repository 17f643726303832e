/*
 * Converts interleaved 16-bit little-endian PCM at a source rate and channel count into mono
 * floats at a target rate, and turns processed mono floats back into source-format PCM. Both
 * directions use linear interpolation. The fractional phase and the last sample of each direction
 * are kept in fields between calls, so consecutive buffers of one stream join without gaps.
 * Downmixing averages the channels, and the return path copies each mono sample to every channel
 * after gain and soft clipping. reset clears all carried state before a new stream.
 */
package com.obbetra.hisnkids.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min

class AudioFormatAdapter(
    val sourceSampleRate: Int = 44100,
    val sourceChannelCount: Int = 2,
    val targetSampleRate: Int = 16000,
    val targetChannelCount: Int = 1
) {
    /**
     * Source frames advanced per output sample; 44100 / 16000 gives 2.75625.
     */
    private val downsampleRatio = sourceSampleRate.toDouble() / targetSampleRate.toDouble()
    /**
     * Input samples advanced per output frame on the return path; 16000 / 44100 is about 0.3628,
     * so each processed sample yields about 2.76 frames.
     */
    private val upsampleRatio = targetSampleRate.toDouble() / sourceSampleRate.toDouble()

    /**
     * Fractional read positions carried into the next call, measured from the start of that call's
     * buffer.
     */
    private var downPhase = 0.0
    private var upPhase = 0.0

    /**
     * Last sample of the previous call, read as the sample before index 0 so interpolation spans
     * call boundaries.
     */
    private var lastInputSample = 0f
    private var lastProcessedSample = 0f

    /**
     * Both filters exist only when the source rate exceeds the target; otherwise the ?. calls skip
     * filtering.
     */
    private val inputLowPass = if (sourceSampleRate > targetSampleRate) {
        FirLowPass(sourceSampleRate, 7000.0)
    } else {
        null
    }

    private val outputLowPass = if (sourceSampleRate > targetSampleRate) {
        FirLowPass(sourceSampleRate, 7600.0)
    } else {
        null
    }

    var outputGain: Float = 1.0f

    // Applies gain, then soft-clips magnitudes above 0.8 with tanh.
    private fun shape(x: Float): Float {
        val scaled = x * outputGain
        val abs = kotlin.math.abs(scaled)
        if (abs <= 0.8f) return scaled
        // With gain 1, x = 0.9 gives t = tanh(0.5) ≈ 0.462 and y ≈ 0.892; since tanh stays below
        // 1, output magnitude stays below 1.0 for any finite input.
        val t = kotlin.math.tanh(((abs - 0.8f) / 0.2f).toDouble()).toFloat()
        val y = 0.8f + 0.2f * t
        return if (scaled < 0f) -y else y
    }

    /**
     * Returns the number of samples written to outputFloats, at most maxOutputSamples; whole
     * frames are consumed from inputPcm and a trailing partial frame is left unread.
     */
    fun adaptInputTo16kMono(
        inputPcm: ByteBuffer,
        outputFloats: FloatArray,
        maxOutputSamples: Int = outputFloats.size
    ): Int {
        val bytesPerFrame = sourceChannelCount * 2
        val sourceFrames = inputPcm.remaining() / bytesPerFrame
        if (sourceFrames == 0) return 0

        // Order is set before asShortBuffer because the view takes the buffer's order when
        // created; the view keeps its own position, so inputPcm is advanced explicitly afterwards.
        inputPcm.order(ByteOrder.LITTLE_ENDIAN)
        val sb = inputPcm.asShortBuffer()

        val mono = FloatArray(sourceFrames)
        for (f in 0 until sourceFrames) {
            var sum = 0f
            for (c in 0 until sourceChannelCount) {
                sum += sb.get().toFloat() / 32768f
            }
            // Averages the channels, so a stereo pair of 0.5 and -0.5 becomes 0.
            mono[f] = sum / sourceChannelCount.toFloat()
        }
        inputPcm.position(inputPcm.position() + sourceFrames * bytesPerFrame)

        // Equal rates copy the downmix directly and leave the phase and last-sample state
        // untouched.
        if (sourceSampleRate == targetSampleRate) {
            val copy = min(sourceFrames, maxOutputSamples)
            System.arraycopy(mono, 0, outputFloats, 0, copy)
            return copy
        }

        // Filters mono in place before decimation to limit aliasing, as the one-shot path does.
        inputLowPass?.process(mono)

        var outIdx = 0
        var pos = downPhase
        while (outIdx < maxOutputSamples) {
            val i = pos.toInt()
            val frac = (pos - i).toFloat()

            // Interpolates between samples i-1 and i: at pos 2.75625, i = 2 and frac 0.75625 mix
            // 25% of mono[1] with 75% of mono[2]. Indices past the end hold the last sample.
            val s0 = if (i == 0) lastInputSample else if ((i - 1) < sourceFrames) mono[i - 1] else mono[sourceFrames - 1]
            val s1 = if (i < sourceFrames) mono[i] else s0

            outputFloats[outIdx] = (s0 * (1f - frac) + s1 * frac).coerceIn(-1f, 1f)
            outIdx++

            pos += downsampleRatio
            // Subtracting sourceFrames carries the leftover fraction into downPhase for the next
            // buffer.
            if (pos >= sourceFrames.toDouble()) {
                pos -= sourceFrames.toDouble()
                break
            }
        }

        downPhase = pos
        if (sourceFrames > 0) lastInputSample = mono[sourceFrames - 1]
        return outIdx
    }

    /**
     * Returns a new array. It shares downPhase and lastInputSample with adaptInputTo16kMono, so
     * calls to either on one stream continue the same phase.
     */
    fun adaptInputAllTo16kMono(inputPcm: ByteBuffer): FloatArray {
        val bytesPerFrame = sourceChannelCount * 2
        val sourceFrames = inputPcm.remaining() / bytesPerFrame
        if (sourceFrames == 0) return FloatArray(0)

        inputPcm.order(ByteOrder.LITTLE_ENDIAN)
        val sb = inputPcm.asShortBuffer()

        val mono = FloatArray(sourceFrames)
        for (f in 0 until sourceFrames) {
            var sum = 0f
            for (c in 0 until sourceChannelCount) {
                sum += sb.get().toFloat() / 32768f
            }
            mono[f] = sum / sourceChannelCount.toFloat()
        }
        inputPcm.position(inputPcm.position() + sourceFrames * bytesPerFrame)

        if (sourceSampleRate == targetSampleRate) return mono

        inputLowPass?.process(mono)

        // Upper bound on the output count: 4410 frames at ratio 2.75625 give 1600 + 2 slots; the
        // array is trimmed to outIdx at the end.
        val estimatedOut = (sourceFrames / downsampleRatio).toInt() + 2
        val out = FloatArray(estimatedOut)
        var outIdx = 0
        var pos = downPhase

        while (pos < sourceFrames.toDouble() && outIdx < out.size) {
            val i = pos.toInt()
            val frac = (pos - i).toFloat()

            val s0 = if (i == 0) lastInputSample else mono[i - 1]
            val s1 = mono[i]

            out[outIdx++] = (s0 * (1f - frac) + s1 * frac).coerceIn(-1f, 1f)
            pos += downsampleRatio
        }
        // Keeps only the overshoot past the end as the next start phase, never negative.
        downPhase = (pos - sourceFrames.toDouble()).coerceAtLeast(0.0)
        lastInputSample = mono[sourceFrames - 1]

        return if (outIdx == out.size) out else out.copyOf(outIdx)
    }

    /**
     * Returns the bytes written to outputPcm; output is limited by the buffer's remaining space,
     * not by processedCount.
     */
    fun adaptOutputFrom16kMono(
        processedFloats: FloatArray,
        processedCount: Int,
        outputPcm: ByteBuffer
    ): Int {
        if (processedCount == 0) return 0

        outputPcm.order(ByteOrder.LITTLE_ENDIAN)
        val sb = outputPcm.asShortBuffer()
        val startPos = sb.position()

        if (sourceSampleRate == targetSampleRate) {
            // Writes as many frames as both the input count and the remaining room allow.
            for (i in 0 until min(processedCount, sb.remaining() / sourceChannelCount)) {
                val y = shape(processedFloats[i])
                // Scales by 32767, so full scale maps to ±32767.
                val s = (y.coerceIn(-1f, 1f) * 32767f).toInt().toShort()
                repeat(sourceChannelCount) { sb.put(s) }
            }
        } else {
            // Sized to the whole frames that fit in outputPcm; only the first outIdx entries are
            // filled.
            val outMono = FloatArray(sb.remaining() / sourceChannelCount)
            var outIdx = 0
            var pos = upPhase

            while (outIdx < outMono.size) {
                val i = pos.toInt()
                val frac = (pos - i).toFloat()

                val s0 = if (i == 0) lastProcessedSample else if ((i - 1) < processedCount) processedFloats[i - 1] else processedFloats[processedCount - 1]
                val s1 = if (i < processedCount) processedFloats[i] else s0

                outMono[outIdx++] = s0 * (1f - frac) + s1 * frac
                pos += upsampleRatio

                if (pos >= processedCount.toDouble()) {
                    pos -= processedCount.toDouble()
                    break
                }
            }
            upPhase = pos
            lastProcessedSample = processedFloats[processedCount - 1]

            // Smooths only the outIdx samples written this call, after interpolation.
            outputLowPass?.process(outMono, outIdx)

            for (i in 0 until outIdx) {
                val s = (shape(outMono[i]).coerceIn(-1f, 1f) * 32767f).toInt().toShort()
                repeat(sourceChannelCount) { sb.put(s) }
            }
        }

        // The short view moved independently, so outputPcm is advanced by two bytes per short
        // written.
        val bytesWritten = (sb.position() - startPos) * 2
        outputPcm.position(outputPcm.position() + bytesWritten)
        return bytesWritten
    }

    /**
     * Clears interpolation phases, boundary samples and filter state, so a new stream starts with
     * no history.
     */
    fun reset() {
        downPhase = 0.0
        upPhase = 0.0
        lastInputSample = 0f
        lastProcessedSample = 0f
        inputLowPass?.reset()
        outputLowPass?.reset()
    }
}
