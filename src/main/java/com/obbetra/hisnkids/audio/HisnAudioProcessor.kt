/*
 * Filters 16-bit PCM in a Media3 audio pipeline. It can pass the audio through, halve its gain,
 * mute it, or send it through a DTLN separation engine. In the two DTLN modes, queueInput copies
 * each buffer into inputByteQueue. A coroutine worker resamples it to 16 kHz mono, runs the engine
 * in 128-sample hops and turns each hop back into byte chunks on outputByteQueue, which queueInput
 * later drains into its output. The audio thread writes silence until the worker has buffered
 * enough output to mark the pipeline primed, and also whenever the state is FAILED. onConfigure
 * must run first to build the format adapter, clear the queues and start the worker; flush clears
 * them again, and reset also stops the worker and zeroes the profiling totals.
 */
package com.obbetra.hisnkids.audio

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import com.obbetra.hisnkids.util.AppLog
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * An [AudioProcessor] that runs DTLN audio separation on PCM 16-bit input.
 *
 * Inference runs in a background coroutine; PCM chunks are exchanged with the audio thread
 * through lock-free ConcurrentLinkedQueue byte chunks. If priming times out or inference fails
 * persistently, the processor outputs silence instead of the raw music.
 */
class HisnAudioProcessor(
    var dtlnEngine: DtlnAudioSeparationEngine? = null
) : BaseAudioProcessor() {

    private val TAG = "HisnAudioProcessor"

    /**
     * Read by queueInput on the audio thread and may be set from another thread. Switching to a
     * non-DTLN mode resolves PREPARING at once. Switching to a DTLN mode before priming turns
     * READY back into PREPARING and zeroes primingStartNs, so the three-second priming timeout
     * restarts with the next buffer. The setter leaves FAILED unchanged.
     */
    @Volatile
    var mode: AudioProcessingMode = AudioProcessingMode.REDUCE_MUSIC
        set(value) {
            field = value
            _diagnostics.value = _diagnostics.value.copy(currentMode = value)

            // If the mode requires processing:
            val requiresDtln = value == AudioProcessingMode.REDUCE_MUSIC || value == AudioProcessingMode.VOICE_ONLY
            if (!requiresDtln) {
                // If we're in PREPARING state, resolve it immediately since we don't need it!
                if (_preparationState.value == AudioPreparationState.PREPARING) {
                    _preparationState.value = AudioPreparationState.READY
                }
                return
            }

            if (!isPrimed && _preparationState.value == AudioPreparationState.READY) {
                primingStartNs = 0L
                _preparationState.value = AudioPreparationState.PREPARING
            }
        }

    /**
     * IDLE until the first configure. resetQueues sets PREPARING (IDLE from onReset), the worker
     * sets READY on priming, and the priming timeout or a failed reload sets FAILED.
     */
    private val _preparationState = MutableStateFlow(AudioPreparationState.IDLE)
    val preparationState: StateFlow<AudioPreparationState> = _preparationState.asStateFlow()

    /**
     * Replaced by a copy on each change; queueInput republishes the profiling figures after every
     * buffer.
     */
    private val _diagnostics = MutableStateFlow(PcmDiagnostics())
    val diagnostics: StateFlow<PcmDiagnostics> = _diagnostics.asStateFlow()

    /**
     * Called from queueInput with a read-only view of each non-empty input buffer before any
     * processing, so the sink sees the raw input in every mode without moving the original
     * buffer's position.
     */
    @Volatile
    var pcmCaptureSink: ((ByteBuffer) -> Unit)? = null

    /**
     * Milliseconds slept on the audio thread at the start of each queueInput call; zero disables
     * the sleep.
     */
    @Volatile
    var simulatedDelayMs: Long = 0L
        set(value) {
            field = value
            _diagnostics.value = _diagnostics.value.copy(simulatedDelayMs = value)
        }

    /**
     * Counts reload attempts since the last resetQueues. The worker reloads the engine only while
     * this is zero, so a second failure sets FAILED instead.
     */
    private var retryCount = 0
    /**
     * Cancelled and replaced on each configure, cancelled on reset.
     */
    private var workerJob: Job? = null

    // Buffers
    private val inputByteQueue = ConcurrentLinkedQueue<ByteArray>()
    /**
     * Input chunks are offered on the audio thread and polled by the worker; output chunks flow
     * the other way.
     */
    private val outputByteQueue = ConcurrentLinkedQueue<ByteArray>()

    /**
     * Bytes offered to outputByteQueue minus bytes drained, so it includes the unread tail of
     * drainChunk; the worker compares it with primingThresholdBytes.
     */
    private val outputQueuedBytes = AtomicInteger(0)

    // State variables
    @Volatile
    private var isPrimed: Boolean = false

    /**
     * Read position inside drainChunk, which lets one worker chunk be spread across several output
     * buffers.
     */
    private var drainOffset: Int = 0

    private var formatAdapter: AudioFormatAdapter? = null
    /**
     * Overwritten in onConfigure before any input arrives.
     */
    private var primingThresholdBytes = 10584
    /**
     * nanoTime of the first DTLN-mode buffer since the last reset or mode switch; zero means the
     * timeout clock has not started.
     */
    private var primingStartNs: Long = 0L
    private val primingTimeoutNs = 3_000_000_000L // 3 seconds

    // Coroutine dispatcher
    private val coroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    // Profiling
    private var totalFramesProcessed = 0L
    /**
     * Totals since the last onReset, updated only in queueInput.
     */
    private var totalBytesProcessed = 0L
    private var totalExecutionTimeNs = 0L
    private var totalExecutionCount = 0L
    private var maxExecutionTimeUs = 0L

    /**
     * Rejects any encoding except 16-bit PCM. Every configure clears the queues and restarts the
     * worker, so a format change discards queued audio. The threshold formula gives 48000 * 2 *
     * 120 / 1000 = 11520 for 48 kHz stereo.
     */
    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        _diagnostics.value = _diagnostics.value.copy(
            sampleRateHz = inputAudioFormat.sampleRate,
            channelCount = inputAudioFormat.channelCount,
            encoding = inputAudioFormat.encoding,
            encodingName = "PCM_16BIT"
        )

        // Adapts between the input format and the engine's 16 kHz mono stream
        formatAdapter = AudioFormatAdapter(
            inputAudioFormat.sampleRate,
            inputAudioFormat.channelCount,
            16000,
            1
        )

        // Priming threshold derived from 120 ms of interleaved input samples
        primingThresholdBytes = inputAudioFormat.sampleRate * inputAudioFormat.channelCount * 120 / 1000

        AppLog.i(TAG, "configure: ${inputAudioFormat.sampleRate}Hz x${inputAudioFormat.channelCount}ch, " +
                "engine=${if (dtlnEngine == null) "MISSING" else "ok"}, mode=$mode")

        // The queues are cleared before the new worker launches, so chunks left in the old format
        // are not handed to the new adapter.
        resetQueues()
        startBackgroundWorker()

        // Output format equals the input format
        return inputAudioFormat
    }

    /**
     * This runs on configure, flush, reset and manual retry. The queues, the partial drain
     * position, priming and the retry budget are always cleared together, so stale processed audio
     * is never played after a reconfigure or a seek.
     */
    private fun resetQueues(prepare: Boolean = true) {
        inputByteQueue.clear()
        outputByteQueue.clear()
        outputQueuedBytes.set(0)
        isPrimed = false
        drainChunk = null
        drainOffset = 0
        primingStartNs = 0L
        retryCount = 0
        formatAdapter?.reset()
        // A DTLN mode then starts its priming timeout with the next input buffer; a non-DTLN mode
        // turns PREPARING into READY on its next buffer.
        _preparationState.value = if (prepare) AudioPreparationState.PREPARING else AudioPreparationState.IDLE
    }

    /**
     * Cancels any previous worker and loops on Dispatchers.Default until cancelled. Each pass
     * takes one input chunk and appends its 16 kHz mono samples to accumulated16k. It then runs
     * every full 128-sample hop through the engine and moves leftover samples to the front. At 16
     * kHz a hop covers 128 / 16000 = 8 ms, the budget named in the timing log.
     */
    private fun startBackgroundWorker() {
        workerJob?.cancel()
        workerJob = coroutineScope.launch {
            val hopSize = 128
            val hopInput = FloatArray(hopSize)
            val hopOutput = FloatArray(hopSize)

            // Accumulated 16kHz Float samples buffer
            var accumulated16k = FloatArray(8192)
            var accumulatedCount = 0

            var inferenceCount = 0L
            var accumulatedInferenceTime = 0L
            var lastLogTimeMillis = System.currentTimeMillis()

            while (isActive) {
                // Engine and adapter are read again on each pass, so replacing dtlnEngine takes
                // effect with the next chunk.
                val engine = dtlnEngine
                val adapter = formatAdapter

                if (engine == null || adapter == null || inputByteQueue.isEmpty()) {
                    delay(2) // Sleep slightly instead of spinning 100%
                    continue
                }

                // Drain latency cap: dump old buffers if we fall behind by more than 6 buffers
                if (inputByteQueue.size > 6) {
                    // For example, with 9 chunks queued the 7 oldest are dropped and the worker
                    // goes on with the 8th. This bounds the delay at the cost of skipped audio.
                    while (inputByteQueue.size > 2) {
                        inputByteQueue.poll()
                    }
                }

                // Poll can still return null if resetQueues cleared the queue after the emptiness
                // check.
                val byteChunk = inputByteQueue.poll() ?: continue

                try {
                    // 1. Resample & downmix input chunk to target 16kHz mono Float stream
                    val byteBuffer = ByteBuffer.wrap(byteChunk).order(ByteOrder.LITTLE_ENDIAN)
                    val targetMonoSamples = adapter.adaptInputAllTo16kMono(byteBuffer)

                    // Append to accumulated buffer
                    if (accumulatedCount + targetMonoSamples.size > accumulated16k.size) {
                        // Grows to at least double the size. For example, 8000 stored plus 400 new
                        // samples exceeds 8192, so the buffer becomes 16384.
                        accumulated16k = accumulated16k.copyOf(maxOf(accumulated16k.size * 2, accumulatedCount + targetMonoSamples.size))
                    }
                    System.arraycopy(targetMonoSamples, 0, accumulated16k, accumulatedCount, targetMonoSamples.size)
                    accumulatedCount += targetMonoSamples.size

                    // 2. Process all sufficient hops available
                    var readOffset = 0
                    while (accumulatedCount - readOffset >= hopSize && isActive) {
                        // Copy a single hop
                        System.arraycopy(accumulated16k, readOffset, hopInput, 0, hopSize)
                        readOffset += hopSize

                        val startInferenceNs = System.nanoTime()
                        // Both hop arrays are reused for every hop, so hopOutput must be converted
                        // before the next call overwrites it.
                        engine.processHop(hopInput, hopOutput)
                        val endInferenceNs = System.nanoTime()

                        accumulatedInferenceTime += (endInferenceNs - startInferenceNs)
                        inferenceCount++

                        // Log execution time every 5 seconds to monitor budget completion
                        val currentMillis = System.currentTimeMillis()
                        if (currentMillis - lastLogTimeMillis >= 5000L && inferenceCount > 0) {
                            val avgMs = accumulatedInferenceTime / inferenceCount / 1_000_000.0
                            val qInput = inputByteQueue.size
                            val qOutput = outputQueuedBytes.get()
                            val primed = isPrimed
                            AppLog.i(TAG, "DTLN avg ${"%.2f".format(avgMs)} ms/hop (budget 8.0), inQueue=$qInput, outBytes=$qOutput, primed=$primed")
                            accumulatedInferenceTime = 0L
                            inferenceCount = 0L
                            lastLogTimeMillis = currentMillis
                        }

                        // Convert hopOutput back to target ByteBuffer of source output parameters
                        val targetSampleCount = hopSize * 4 * adapter.sourceChannelCount // Generous headroom
                        val outBytesBuf = ByteBuffer.allocate(targetSampleCount * 2).order(ByteOrder.LITTLE_ENDIAN)
                        val actualOutBytes = adapter.adaptOutputFrom16kMono(hopOutput, hopSize, outBytesBuf)

                        if (actualOutBytes > 0) {
                            val outByteArray = ByteArray(actualOutBytes)
                            // flip turns the written range into the readable range before it is
                            // copied out.
                            outBytesBuf.flip()
                            outBytesBuf.get(outByteArray)
                            outputByteQueue.offer(outByteArray)

                            // Priming happens once per resetQueues. The first time the running
                            // total reaches the threshold, READY is published and queueInput
                            // starts draining real output.
                            val currentQueued = outputQueuedBytes.addAndGet(actualOutBytes)
                            if (!isPrimed && currentQueued >= primingThresholdBytes) {
                                isPrimed = true
                                _preparationState.value = AudioPreparationState.READY
                                AppLog.i(TAG, "DTLN audio pipeline primed successfully ($currentQueued bytes buffered)")
                            }
                        }
                    }

                    // If there is unprocessed accumulated audio left, shift it to the front of the array
                    if (readOffset > 0) {
                        // For example, 300 accumulated samples give two hops, readOffset becomes
                        // 256, and the last 44 samples move to index 0.
                        val remaining = accumulatedCount - readOffset
                        System.arraycopy(accumulated16k, readOffset, accumulated16k, 0, remaining)
                        accumulatedCount = remaining
                    }

                } catch (e: Throwable) {
                    AppLog.e(TAG, "Error during DTLN background audio inference", e)
                    // One-shot retry mechanism
                    if (retryCount == 0) {
                        retryCount++
                        AppLog.w(TAG, "Attempting one-time DTLN engine re-initialization...")
                        try {
                            engine.load()
                        } catch (loadError: Throwable) {
                            AppLog.e(TAG, "DTLN re-initialization failed", loadError)
                            _preparationState.value = AudioPreparationState.FAILED
                        }
                    } else {
                        AppLog.e(TAG, "DTLN failure persistent. Enforcing fail-safe silence (no fallback to raw music).")
                        _preparationState.value = AudioPreparationState.FAILED
                    }
                }
            }
        }
    }

    /**
     * Worker chunk that queueInput is partway through; null means the next chunk must be polled.
     */
    private var drainChunk: ByteArray? = null

    /**
     * Runs on the audio thread for each input buffer. Both DTLN branches emit exactly `remaining`
     * bytes, as silence or drained output, so playback stays in step with the input.
     */
    override fun queueInput(inputBuffer: ByteBuffer) {
        val remaining = inputBuffer.remaining()
        if (remaining == 0) return

        pcmCaptureSink?.invoke(inputBuffer.asReadOnlyBuffer().order(inputBuffer.order()))

        val startTimeNs = System.nanoTime()

        // Artificial delay simulation for testing
        val delay = simulatedDelayMs
        if (delay > 0) {
            try {
                Thread.sleep(delay)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }

        // replaceOutputBuffer from BaseAudioProcessor supplies a cleared buffer of at least this
        // capacity; it is filled below and flipped at the end.
        val outputBuffer = replaceOutputBuffer(remaining)
        val currentMode = mode

        // Resolve a pending PREPARING state when the mode needs no inference
        val requiresDtln = currentMode == AudioProcessingMode.REDUCE_MUSIC || currentMode == AudioProcessingMode.VOICE_ONLY
        if (!requiresDtln && _preparationState.value == AudioPreparationState.PREPARING) {
            _preparationState.value = AudioPreparationState.READY
        }

        when (mode) {
            AudioProcessingMode.ORIGINAL -> {
                // put copies the whole input and advances its position to the limit, which marks
                // it consumed.
                outputBuffer.put(inputBuffer)
            }

            AudioProcessingMode.TEST_GAIN -> {
                // Both buffers are set to little-endian so the short view and putShort match the
                // PCM layout. The view keeps its own position, so the input is marked consumed by
                // hand afterwards. For example, 20000 becomes 10000 and -32768 becomes -16384.
                inputBuffer.order(ByteOrder.LITTLE_ENDIAN)
                outputBuffer.order(ByteOrder.LITTLE_ENDIAN)
                val inShorts = inputBuffer.asShortBuffer()
                val samplesCount = inShorts.remaining()
                for (i in 0 until samplesCount) {
                    val sample = inShorts.get()
                    // Reduce gain by 50% (-6 dB)
                    val gained = (sample * 0.5f).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
                    outputBuffer.putShort(gained)
                }
                inputBuffer.position(inputBuffer.limit())
            }

            AudioProcessingMode.MUTE -> {
                // Zero bytes are 16-bit silence; the input is consumed without being read.
                outputBuffer.put(ByteArray(remaining))
                inputBuffer.position(inputBuffer.limit())
            }

            AudioProcessingMode.REDUCE_MUSIC, AudioProcessingMode.VOICE_ONLY -> {
                // 1. Enqueue for the background worker
                val inputBytesCopy = ByteArray(remaining)
                // The worker reads the copy later, after this call has returned the input buffer
                // to its caller.
                inputBuffer.get(inputBytesCopy)
                inputByteQueue.offer(inputBytesCopy)

                if (primingStartNs == 0L) {
                    primingStartNs = startTimeNs
                }

                // 2. Timeout priming protection
                if (!isPrimed && _preparationState.value == AudioPreparationState.PREPARING) {
                    // For example, a buffer arriving 3.2 s after the first DTLN buffer, while the
                    // worker is still short of the threshold, sets FAILED. That buffer and later
                    // ones are silenced while the state stays FAILED.
                    if (startTimeNs - primingStartNs > primingTimeoutNs) {
                        AppLog.e(TAG, "DTLN priming timed out; enforcing fail-safe silence " +
                            "(inQueue=${inputByteQueue.size}, outBytes=${outputQueuedBytes.get()}, " +
                            "engine=${if (dtlnEngine == null) "MISSING" else "ok"})")
                        _preparationState.value = AudioPreparationState.FAILED
                    }
                }

                // 3. Write to output buffer
                if (_preparationState.value == AudioPreparationState.FAILED) {
                    outputBuffer.put(ByteArray(remaining))
                } else if (!isPrimed) {
                    // Not primed yet: emit pure silence to prevent music from booming raw
                    outputBuffer.put(ByteArray(remaining))
                } else {
                    // Primed: drain DTLN output queue
                    var bytesDrained = 0
                    // Takes bytes from drainChunk first, then from newly polled chunks. For
                    // example, with 4096 bytes needed, 1000 left in drainChunk and 2048-byte
                    // chunks, it takes 1000, 2048, then 1048 of the next chunk, leaving
                    // drainOffset at 1048 for the next call.
                    while (bytesDrained < remaining) {
                        val chunk = drainChunk ?: outputByteQueue.poll().also { 
                            drainChunk = it
                            drainOffset = 0
                        }

                        if (chunk == null) {
                            // Under-run! Pad with silence to prevent blocking audio stream
                            val remainingToPad = remaining - bytesDrained
                            // An empty queue pads the rest with zeros and stops; the missing audio
                            // is not made up later.
                            outputBuffer.put(ByteArray(remainingToPad))
                            bytesDrained += remainingToPad
                            break
                        }

                        val neededFromChunk = minOf(chunk.size - drainOffset, remaining - bytesDrained)
                        outputBuffer.put(chunk, drainOffset, neededFromChunk)
                        drainOffset += neededFromChunk
                        bytesDrained += neededFromChunk
                        // Keeps outputQueuedBytes equal to the bytes the worker queued minus those
                        // already written out.
                        outputQueuedBytes.addAndGet(-neededFromChunk)

                        if (drainOffset >= chunk.size) {
                            drainChunk = null
                        }
                    }
                }
            }
        }

        // Makes the written bytes readable for the base class's getOutput.
        outputBuffer.flip()

        val endTimeNs = System.nanoTime()
        val durationNs = endTimeNs - startTimeNs
        val durationUs = durationNs / 1000L
        // Falls back to 4 bytes per frame when the format reports none. For example, 4096 bytes of
        // 16-bit stereo give 1024 frames.
        val frames = remaining / (if (inputAudioFormat.bytesPerFrame > 0) inputAudioFormat.bytesPerFrame else 4)

        // Update profiling tracking
        totalFramesProcessed += frames
        totalBytesProcessed += remaining
        totalExecutionTimeNs += durationNs
        totalExecutionCount++
        if (durationUs > maxExecutionTimeUs) maxExecutionTimeUs = durationUs

        // Publish telemetry
        val avgUs = if (totalExecutionCount > 0) (totalExecutionTimeNs / totalExecutionCount) / 1000.0 else 0.0
        _diagnostics.value = _diagnostics.value.copy(
            lastInputBufferSize = remaining,
            totalFramesProcessed = totalFramesProcessed,
            totalBytesProcessed = totalBytesProcessed,
            avgExecutionTimeUs = avgUs,
            maxExecutionTimeUs = maxExecutionTimeUs,
            lastExecutionTimeUs = durationUs,
            currentMode = this.mode,
            simulatedDelayMs = delay
        )
    }

    /**
     * Discards all queued and partly drained audio and restarts priming and the retry budget,
     * while the worker keeps running.
     */
    override fun onFlush() {
        resetQueues()
    }

    override fun onReset() {
        // prepare = false leaves the state IDLE rather than PREPARING. Profiling totals and
        // diagnostics are cleared as well, and the worker stops until the next configure.
        workerJob?.cancel()
        resetQueues(prepare = false)
        totalExecutionTimeNs = 0L
        totalExecutionCount = 0L
        maxExecutionTimeUs = 0L
        totalFramesProcessed = 0L
        totalBytesProcessed = 0L
        _diagnostics.value = PcmDiagnostics()
    }

    /**
     * Clears the queues and restarts priming, then reloads the engine on the caller's thread. It
     * starts no worker, so after onReset nothing is processed until the next configure.
     */
    fun retryAudioProcessing() {
        AppLog.i(TAG, "Manual retry of audio processing requested")
        resetQueues()
        dtlnEngine?.load()
        _preparationState.value = AudioPreparationState.PREPARING
    }

    private fun updateDiagnostics(transform: (PcmDiagnostics) -> PcmDiagnostics) {
        _diagnostics.value = transform(_diagnostics.value)
    }
}
