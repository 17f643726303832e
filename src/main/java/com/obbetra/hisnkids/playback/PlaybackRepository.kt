/*
 * Exposes playback state as a StateFlow, separate from the commands.
 */
package com.obbetra.hisnkids.playback

import kotlinx.coroutines.flow.StateFlow

interface PlaybackRepository {

    val playbackState: StateFlow<PlaybackState>
}
