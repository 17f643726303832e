/*
 * Adapts a HisnPlayer to both the state-reading PlaybackRepository and the command-issuing
 * PlaybackController by forwarding each call to the same player, so one object can serve observers
 * and controllers alike. It holds no state of its own.
 */
package com.obbetra.hisnkids.playback

import com.obbetra.hisnkids.audio.AudioProcessingMode
import com.obbetra.hisnkids.audio.HisnAudioProcessor
import com.obbetra.hisnkids.extractor.model.StreamDetails

import kotlinx.coroutines.flow.StateFlow

class DefaultPlaybackManager(
    private val player: HisnPlayer
) : PlaybackRepository, PlaybackController {

    /**
     * Captured once at construction from the player's flow.
     */
    override val playbackState: StateFlow<PlaybackState> = player.playbackState

    override fun playStream(details: StreamDetails) {
        player.playStream(details)
    }

    override fun play() = player.play()

    override fun pause() = player.pause()

    override fun togglePlayPause() = player.togglePlayPause()

    override fun seekTo(positionMs: Long) = player.seekTo(positionMs)

    override fun setAudioMode(mode: AudioProcessingMode): Boolean = player.setAudioMode(mode)

    override fun setSimulatedDelay(delayMs: Long) = player.setSimulatedDelay(delayMs)

    /**
     * Read from the player on every access instead of being stored.
     */
    override val audioProcessor: HisnAudioProcessor
        get() = player.audioProcessor

    override fun release() = player.release()
}
