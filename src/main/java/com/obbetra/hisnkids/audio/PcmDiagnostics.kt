/*
 * Holds an immutable snapshot of audio-processing statistics: stream format, buffer and byte
 * counters, execution timing, active mode, simulated delay and underrun count. The defaults
 * describe an empty 16-bit stream. Two derived values turn the frame count into seconds and the
 * encoding into bytes per frame.
 */
package com.obbetra.hisnkids.audio

import android.media.AudioFormat

data class PcmDiagnostics(
    val sampleRateHz: Int = 0,
    val channelCount: Int = 0,
    val encoding: Int = AudioFormat.ENCODING_PCM_16BIT,
    val encodingName: String = "PCM_16BIT",
    val lastInputBufferSize: Int = 0,
    val totalFramesProcessed: Long = 0,
    val totalBytesProcessed: Long = 0,
    val avgExecutionTimeUs: Double = 0.0,
    val maxExecutionTimeUs: Long = 0,
    val lastExecutionTimeUs: Long = 0,
    val currentMode: AudioProcessingMode = AudioProcessingMode.ORIGINAL,
    val simulatedDelayMs: Long = 0,
    val underrunCount: Int = 0
) {
    /** Compute the duration of processed audio in seconds */
    val durationProcessedSeconds: Double
        get() = if (sampleRateHz > 0) totalFramesProcessed.toDouble() / sampleRateHz else 0.0

    /** Total number of bytes per audio frame */
    val bytesPerFrame: Int
        get() = channelCount * when (encoding) {
            // Any encoding other than 16-bit or float falls back to 2 bytes per sample, so stereo
            // 16-bit gives 4 bytes per frame.
            AudioFormat.ENCODING_PCM_16BIT -> 2
            AudioFormat.ENCODING_PCM_FLOAT -> 4
            else -> 2
        }
}
