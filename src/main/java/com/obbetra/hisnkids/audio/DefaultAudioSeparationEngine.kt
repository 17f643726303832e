package com.obbetra.hisnkids.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Default implementation of [AudioSeparationEngine].
 * Fully processes [AudioProcessingMode.ORIGINAL] and [AudioProcessingMode.MUTE],
 * and applies a simple 0.5x gain in [AudioProcessingMode.TEST_GAIN].
 * Returns [AudioProcessStatus.NotReady] for the advanced modes.
 */
class DefaultAudioSeparationEngine : AudioSeparationEngine {

    override val supportedModes: Set<AudioProcessingMode> = setOf(
        AudioProcessingMode.ORIGINAL,
        AudioProcessingMode.TEST_GAIN,
        AudioProcessingMode.MUTE
    )

    override fun canProcess(mode: AudioProcessingMode): Boolean {
        return supportedModes.contains(mode)
    }

    override fun process(
        mode: AudioProcessingMode,
        inputPcm: ByteBuffer,
        outputPcm: ByteBuffer
    ): AudioProcessResult {
        // Each branch returns its own result, so the when covers every mode and a new enum value
        // will not compile until it is handled here.
        when (mode) {
            AudioProcessingMode.ORIGINAL -> {
                val bytesProcessed = inputPcm.remaining()
                outputPcm.put(inputPcm)
                return AudioProcessResult(AudioProcessStatus.Passthrough, bytesProcessed)
            }

            // TEST_GAIN treats the input as little-endian 16-bit PCM and writes two output bytes
            // per sample, so outputPcm needs at least inputPcm.remaining() bytes free.
            AudioProcessingMode.TEST_GAIN -> {
                // Scale 16-bit PCM samples by 0.5x gain
                val bytesProcessed = inputPcm.remaining()
                // order() changes the caller's buffers as well and stays set after this call
                // returns.
                inputPcm.order(ByteOrder.LITTLE_ENDIAN)
                outputPcm.order(ByteOrder.LITTLE_ENDIAN)

                val inShortBuffer = inputPcm.asShortBuffer()
                // An odd trailing byte is not read as a sample, but the position jump below still
                // consumes it and bytesProcessed still counts it.
                val count = inShortBuffer.remaining()
                for (i in 0 until count) {
                    val sampleFloat = inShortBuffer.get().toFloat()
                    // Halving never leaves the 16-bit range, so the clip only matters if the gain
                    // changes; -32768 becomes -16384 and 32767 becomes 16383, since toInt
                    // truncates toward zero.
                    val gainedSample = (sampleFloat * 0.5f).toInt()
                    // Clip to valid 16-bit integer bounds
                    val clippedSample = gainedSample.coerceIn(-32768, 32767)
                    outputPcm.putShort(clippedSample.toShort())
                }
                // Update source position manually since asShortBuffer does not modify its position
                inputPcm.position(inputPcm.limit())
                return AudioProcessResult(AudioProcessStatus.Success, bytesProcessed)
            }

            AudioProcessingMode.MUTE -> {
                val bytesProcessed = inputPcm.remaining()
                // Create a zeroed silence PCM block
                val mutedBytes = ByteArray(bytesProcessed)
                inputPcm.position(inputPcm.limit())
                outputPcm.put(mutedBytes)
                return AudioProcessResult(AudioProcessStatus.Success, bytesProcessed)
            }

            AudioProcessingMode.REDUCE_MUSIC -> {
                // NotReady reports 0 bytes processed and leaves both buffers untouched.
                return AudioProcessResult(
                    AudioProcessStatus.NotReady("Local music reduction engine awaiting model integration"),
                    0
                )
            }

            AudioProcessingMode.VOICE_ONLY -> {
                return AudioProcessResult(
                    AudioProcessStatus.NotReady("Local vocal isolation engine awaiting model integration"),
                    0
                )
            }
        }
    }

    override fun reset() {
        // Stateless by design. No resources allocated.
    }
}
