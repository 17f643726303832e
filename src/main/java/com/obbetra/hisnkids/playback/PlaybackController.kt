/*
 * Declares the playback commands: starting a stream, transport controls, seeking, audio-processing
 * mode, simulated delay and releasing the player.
 */
package com.obbetra.hisnkids.playback

import com.obbetra.hisnkids.audio.AudioProcessingMode
import com.obbetra.hisnkids.audio.HisnAudioProcessor
import com.obbetra.hisnkids.extractor.model.StreamDetails

interface PlaybackController {

    val audioProcessor: HisnAudioProcessor

    fun playStream(details: StreamDetails)

    fun play()

    fun pause()

    fun togglePlayPause()

    fun seekTo(positionMs: Long)

    fun setAudioMode(mode: AudioProcessingMode): Boolean

    fun setSimulatedDelay(delayMs: Long)

    fun release()
}
