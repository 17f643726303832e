/*
 * Holds an immutable snapshot of player status, the current media titles, the audio processing
 * mode and PCM diagnostics, and derives a progress fraction from position and duration.
 */
package com.obbetra.hisnkids.playback

import com.obbetra.hisnkids.audio.AudioProcessingMode
import com.obbetra.hisnkids.audio.PcmDiagnostics
import kotlin.ranges.coerceIn

data class PlaybackState(
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val currentPositionMs: Long = 0L,
    val durationMs: Long = 0L,
    val videoTitle: String? = null,
    val channelTitle: String? = null,
    val audioMode: AudioProcessingMode = AudioProcessingMode.ORIGINAL,
    val simulatedDelayMs: Long = 0L,
    val pcmDiagnostics: PcmDiagnostics = PcmDiagnostics(),
    val error: String? = null
) {
    /**
     * Position divided by duration, clamped to 0..1; e.g. 30000 of 120000 ms gives 0.25, and a
     * zero or negative duration gives 0.
     */
    val progress: Float
        get() = if (durationMs > 0) (currentPositionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
}
