/*
 * Wraps a Media3 ExoPlayer that plays extracted streams and pipes every decoded audio buffer
 * through the audio controller's processor. HTTP loads go through a ChunkedHttpDataSource factory
 * and a shared bandwidth meter, whose estimate picks the height cap when quality is automatic.
 * playStream chooses either one progressive stream that carries its own audio or a separate video
 * and audio pair merged into one source, then prepares and starts playback. Player and analytics
 * listeners log timing relative to the last prepare and push state into a PlaybackState flow,
 * which a 500 ms loop also refreshes while playing. Quality and audio-track changes rebuild the
 * source through playStream and then restore position and play/pause.
 */
package com.obbetra.hisnkids.playback

import android.content.Context
import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import com.obbetra.hisnkids.audio.AudioProcessingController
import com.obbetra.hisnkids.audio.AudioProcessingMode
import com.obbetra.hisnkids.extractor.model.StreamDetails
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns one ExoPlayer for its whole life; release must be called once the player is no longer
 * needed.
 */
@OptIn(UnstableApi::class)
class HisnPlayer(
    context: Context,
    val audioController: AudioProcessingController = AudioProcessingController()
) {
    /**
     * The same processor instance is installed in the audio sink below, so mode changes made
     * through the controller affect live output.
     */
    val audioProcessor = audioController.hisnAudioProcessor
    
    /**
     * One meter is shared by the HTTP factory, the DefaultDataSource factory and the player; its
     * estimate drives resolveEffectiveMaxHeight.
     */
    private val bandwidthMeter = DefaultBandwidthMeter.Builder(context).build()
    
    /**
     * 20 second connect and read timeouts, and redirects that switch between http and https are
     * followed.
     */
    private val httpDataSourceFactory = DefaultHttpDataSource.Factory()
        .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
        .setConnectTimeoutMs(20000)
        .setReadTimeoutMs(20000)
        .setAllowCrossProtocolRedirects(true)
        .setTransferListener(bandwidthMeter)
    /**
     * HTTP requests are made through ChunkedHttpDataSource.Factory built on the HTTP factory
     * above.
     */
    private val upstreamDataSourceFactory = ChunkedHttpDataSource.Factory(httpDataSourceFactory)

    /**
     * DefaultDataSource handles local schemes such as file and content itself and hands network
     * URIs to the upstream factory.
     */
    private val dataSourceFactory = DefaultDataSource.Factory(context, upstreamDataSourceFactory)
        .setTransferListener(bandwidthMeter)
        
    /**
     * Used both by the player and directly in playStream to build the progressive, video and audio
     * sources.
     */
    private val defaultMediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)

    /**
     * Decoder fallback lets playback try another decoder when the first one fails to initialise.
     */
    private val renderersFactory = object : DefaultRenderersFactory(context) {
        init {
            setAllowedVideoJoiningTimeMs(5000L)
            setEnableDecoderFallback(true)
        }

        // Replaces the default sink so its processor chain holds audioProcessor, which therefore
        // sees the PCM after decoding.
        override fun buildAudioSink(
            context: Context,
            enableFloatOutput: Boolean,
            enableAudioTrackPlaybackParams: Boolean
        ): AudioSink {
            return DefaultAudioSink.Builder(context)
                .setEnableFloatOutput(enableFloatOutput)
                .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                .setAudioProcessors(arrayOf(audioProcessor))
                .build()
        }
    }

    /**
     * Buffers hold at least 15 s and at most 50 s; playback starts after 1.5 s is buffered, or 2.5
     * s after a rebuffer, and time targets win over byte-size limits.
     */
    private val loadControl = DefaultLoadControl.Builder()
        .setBufferDurationsMs(
            15000,
            50000,
            1500,
            2500
        )
        .setPrioritizeTimeOverSizeThresholds(true)
        .build()

    /**
     * Passing true with the audio attributes lets the player manage audio focus, and a noisy-audio
     * event (such as headphones unplugged) pauses playback.
     */
    val exoPlayer: ExoPlayer = ExoPlayer.Builder(context, renderersFactory)
        .setLoadControl(loadControl)
        .setBandwidthMeter(bandwidthMeter)
        .setMediaSourceFactory(defaultMediaSourceFactory)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .setUsage(C.USAGE_MEDIA)
                .build(),
            true
        )
        .setHandleAudioBecomingNoisy(true)
        .build()

    /**
     * Starts as AUTO, meaning the cap comes from the bandwidth estimate until the user picks a
     * fixed quality.
     */
    private val _selectedQuality = MutableStateFlow(PlaybackQuality.AUTO)
    val selectedQuality: StateFlow<PlaybackQuality> = _selectedQuality.asStateFlow()

    /**
     * Null means no track was chosen, which lets playStream apply its own default track logic.
     */
    private val _selectedAudioTrack = MutableStateFlow<String?>(null)
    val selectedAudioTrack: StateFlow<String?> = _selectedAudioTrack.asStateFlow()

    /**
     * Written by each playStream call and used as the default details when quality or track is
     * changed later.
     */
    private var currentStreamDetails: StreamDetails? = null

    /**
     * Rebuilding through playStream sets playWhenReady to true, so the saved value is written back
     * afterwards to keep a paused video paused; in the idle state only the flow is updated.
     */
    fun setQuality(quality: PlaybackQuality, currentDetails: StreamDetails? = currentStreamDetails) {
        _selectedQuality.value = quality
        if (currentDetails != null && exoPlayer.playbackState != Player.STATE_IDLE) {
            val currentPos = exoPlayer.currentPosition
            val playing = exoPlayer.playWhenReady
            playStream(currentDetails)
            exoPlayer.seekTo(currentPos)
            exoPlayer.playWhenReady = playing
        }
    }

    /**
     * Same rebuild as setQuality, but the new track is passed on explicitly; a null or blank value
     * falls back to playStream's default track choice.
     */
    fun setAudioTrack(trackNameOrLang: String?, currentDetails: StreamDetails? = currentStreamDetails) {
        _selectedAudioTrack.value = trackNameOrLang
        if (currentDetails != null && exoPlayer.playbackState != Player.STATE_IDLE) {
            val currentPos = exoPlayer.currentPosition
            val playing = exoPlayer.playWhenReady
            playStream(currentDetails, preferredTrack = trackNameOrLang)
            exoPlayer.seekTo(currentPos)
            exoPlayer.playWhenReady = playing
        }
    }

    /**
     * Returns the meter's current estimate in bits per second.
     */
    fun getEstimatedBandwidthBps(): Long {
        return bandwidthMeter.bitrateEstimate
    }

    /**
     * A quality with a positive maxHeight is used as is; otherwise the estimate picks the cap,
     * e.g. 2,000,000 bps is not below 1,500,000 but is below 3,500,000, giving 480; with no
     * estimate yet (zero or less) the cap is 720.
     */
    fun resolveEffectiveMaxHeight(quality: PlaybackQuality = _selectedQuality.value): Int {
        if (quality.maxHeight > 0) {
            return quality.maxHeight
        }
        val estimatedBps = getEstimatedBandwidthBps()
        if (estimatedBps <= 0) return 720
        return when {
            estimatedBps < 1_500_000L -> 360
            estimatedBps < 3_500_000L -> 480
            estimatedBps < 7_500_000L -> 720
            else -> 1080
        }
    }

    /**
     * Zero until the first prepare; the log helpers report -1 ms while it is still zero.
     */
    private var prepareStartMs: Long = 0L

    /**
     * Analytics callbacks only log, each stamped with milliseconds since the last prepare.
     */
    init {
        exoPlayer.addAnalyticsListener(object : AnalyticsListener {
            private fun since(): Long =
                if (prepareStartMs > 0) System.currentTimeMillis() - prepareStartMs else -1L

            override fun onLoadCompleted(
                eventTime: AnalyticsListener.EventTime,
                loadEventInfo: androidx.media3.exoplayer.source.LoadEventInfo,
                mediaLoadData: androidx.media3.exoplayer.source.MediaLoadData,
            ) {
                com.obbetra.hisnkids.util.AppLog.i(
                    "HisnPlayer",
                    "load done trackType=${mediaLoadData.trackType} bytes=${loadEventInfo.bytesLoaded} " +
                        "took=${loadEventInfo.loadDurationMs}ms at +${since()}ms",
                )
            }

            override fun onLoadError(
                eventTime: AnalyticsListener.EventTime,
                loadEventInfo: androidx.media3.exoplayer.source.LoadEventInfo,
                mediaLoadData: androidx.media3.exoplayer.source.MediaLoadData,
                error: java.io.IOException,
                wasCanceled: Boolean,
            ) {
                com.obbetra.hisnkids.util.AppLog.w(
                    "HisnPlayer",
                    "load error trackType=${mediaLoadData.trackType} canceled=$wasCanceled at +${since()}ms: $error",
                )
            }

            override fun onRenderedFirstFrame(
                eventTime: AnalyticsListener.EventTime,
                output: Any,
                renderTimeMs: Long,
            ) {
                com.obbetra.hisnkids.util.AppLog.i("HisnPlayer", "first video frame rendered at +${since()}ms")
            }

            override fun onAudioUnderrun(
                eventTime: AnalyticsListener.EventTime,
                bufferSize: Int,
                bufferSizeMs: Long,
                elapsedSinceLastFeedMs: Long,
            ) {
                com.obbetra.hisnkids.util.AppLog.w(
                    "HisnPlayer",
                    "audio underrun bufferMs=$bufferSizeMs sinceLastFeed=${elapsedSinceLastFeedMs}ms",
                )
            }
        })

        // Player events refresh the flow, and isPlaying starts or stops the periodic progress
        // loop.
        exoPlayer.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                com.obbetra.hisnkids.util.AppLog.i("HisnPlayer", "onIsPlayingChanged: $isPlaying")
                updateState()
                if (isPlaying) startProgressTracker() else stopProgressTracker()
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                val stateName = when (playbackState) {
                    Player.STATE_IDLE -> "IDLE"
                    Player.STATE_BUFFERING -> "BUFFERING"
                    Player.STATE_READY -> "READY"
                    Player.STATE_ENDED -> "ENDED"
                    else -> "UNKNOWN"
                }
                val sincePrepare = if (prepareStartMs > 0) System.currentTimeMillis() - prepareStartMs else -1L
                com.obbetra.hisnkids.util.AppLog.i(
                    "HisnPlayer",
                    "onPlaybackStateChanged: $stateName ($playbackState) +${sincePrepare}ms since prepare",
                )
                updateState()
            }

            // Keeps the other fields and records the message; when the exception has no localized
            // message an Arabic fallback that includes the error code name is used.
            override fun onPlayerError(error: PlaybackException) {
                com.obbetra.hisnkids.util.AppLog.e("HisnPlayer", "onPlayerError: ${error.errorCodeName}", error)
                _playbackState.value = _playbackState.value.copy(
                    error = error.localizedMessage ?: "خطأ في تشغيل الفيديو (${error.errorCodeName})"
                )
            }
        })
    }

    /**
     * Single source of UI state; every writer copies the current value so fields it does not own
     * survive.
     */
    private val _playbackState = MutableStateFlow(PlaybackState())
    val playbackState: StateFlow<PlaybackState> = _playbackState.asStateFlow()

    /**
     * Main dispatcher, so the progress loop reads the player on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private var progressJob: Job? = null

    /**
     * A positive targetMaxHeight overrides the quality-based cap; the default track is the current
     * selection from the audio-track flow.
     */
    fun playStream(
        details: StreamDetails,
        targetMaxHeight: Int = -1,
        preferredTrack: String? = _selectedAudioTrack.value
    ) {
        currentStreamDetails = details
        val effectiveMaxHeight = if (targetMaxHeight > 0) {
            targetMaxHeight
        } else {
            resolveEffectiveMaxHeight(_selectedQuality.value)
        }
        
        com.obbetra.hisnkids.util.AppLog.i(
            "HisnPlayer", 
            "playStream invoked for video: '${details.title}', quality=${_selectedQuality.value.titleAr}, effectiveMaxHeight=${effectiveMaxHeight}p, track=${preferredTrack}"
        )
        
        val distinctTracks = details.distinctAudioTracks()
        // An explicit track is looked up directly; with no choice, an Arabic stream is preferred
        // only when there is more than one distinct track, otherwise no particular audio is
        // required.
        val audioStream = if (!preferredTrack.isNullOrBlank()) {
            details.findAudioStreamForTrack(preferredTrack)
        } else if (distinctTracks.size > 1 && details.findArabicAudioStream() != null) {
            details.findArabicAudioStream()
        } else {
            null
        }
        
        // Searched before deciding, because a progressive stream is only usable when no particular
        // audio stream was chosen.
        val bestProgressive = details.findBestProgressiveVideoStream(effectiveMaxHeight)

        // Chosen only when it carries its own audio (not video-only), so one source gives both
        // picture and sound.
        if (audioStream == null && bestProgressive != null && !bestProgressive.isVideoOnly) {
            com.obbetra.hisnkids.util.AppLog.i("HisnPlayer", "Selecting progressive stream: ${bestProgressive.resolution} (${bestProgressive.format})")
            val mediaItem = MediaItem.fromUri(bestProgressive.url)
            val mediaSource = defaultMediaSourceFactory.createMediaSource(mediaItem)
            exoPlayer.setMediaSource(mediaSource)
        } else {
            // Prefer non-webm streams under the height cap, then any stream under it, then the smallest one
            val videoCandidates = details.videoStreams.filter { it.height <= effectiveMaxHeight }
            // If nothing fits under the cap, the smallest stream of all is used instead of
            // failing.
            val bestVideo = videoCandidates
                .filter { it.format.contains("mp4", ignoreCase = true) || !it.format.contains("webm", ignoreCase = true) }
                .maxByOrNull { it.height }
                ?: videoCandidates.maxByOrNull { it.height }
                ?: details.videoStreams.minByOrNull { it.height }

            // Decides which audio container to pair with the video.
            val isWebm = bestVideo?.format?.contains("webm", ignoreCase = true) == true

            // Matches the audio container to the video (webm with webm, otherwise m4a or mp4),
            // taking the highest bitrate; if none match, findBestAudioStream is the last fallback,
            // and an explicitly chosen track always wins.
            val bestAudio = audioStream ?: (if (isWebm) {
                details.audioStreams
                    .filter { it.format.contains("webm", ignoreCase = true) }
                    .maxByOrNull { it.bitrate }
            } else {
                details.audioStreams
                    .filter { it.format.contains("m4a", ignoreCase = true) || it.format.contains("mp4", ignoreCase = true) }
                    .maxByOrNull { it.bitrate }
            }) ?: details.findBestAudioStream()

            com.obbetra.hisnkids.util.AppLog.i("HisnPlayer", "Selecting adaptive streams: video=${bestVideo?.height}p (${bestVideo?.format}), audio=${bestAudio?.audioTrackName ?: bestAudio?.format} (${bestAudio?.bitrate}bps)")

            if (bestVideo != null && bestAudio != null) {
                val videoItem = MediaItem.fromUri(Uri.parse(bestVideo.url))
                val audioItem = MediaItem.fromUri(Uri.parse(bestAudio.url))
                
                val videoSource = defaultMediaSourceFactory.createMediaSource(videoItem)
                val audioSource = defaultMediaSourceFactory.createMediaSource(audioItem)
                
                // The two true flags adjust period time offsets between the sources and clip
                // durations to the shorter one, so video and audio end together.
                val mergingSource = MergingMediaSource(true, true, videoSource, audioSource)
                exoPlayer.setMediaSource(mergingSource)
            } else if (bestVideo != null) {
                val mediaItem = MediaItem.fromUri(bestVideo.url)
                val mediaSource = defaultMediaSourceFactory.createMediaSource(mediaItem)
                exoPlayer.setMediaSource(mediaSource)
            }
        }

        // Reset so a volume change made elsewhere does not carry into the new stream.
        exoPlayer.volume = 1f

        // Syncs the processor with the controller before prepare so the first decoded audio is
        // already processed in the active mode.
        audioProcessor.mode = audioController.activeMode.value
        _playbackState.value = _playbackState.value.copy(
            videoTitle = details.title,
            channelTitle = details.channelName,
            audioMode = audioController.activeMode.value,
            pcmDiagnostics = audioProcessor.diagnostics.value,
            error = null
        )

        // Stamped just before prepare so every later timing log measures from this load.
        prepareStartMs = System.currentTimeMillis()
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
        com.obbetra.hisnkids.util.AppLog.i("HisnPlayer", "exoPlayer.prepare() and playWhenReady=true executed")
    }

    fun play() {
        com.obbetra.hisnkids.util.AppLog.i("HisnPlayer", "play() requested")
        exoPlayer.play()
    }

    fun pause() {
        com.obbetra.hisnkids.util.AppLog.i("HisnPlayer", "pause() requested")
        exoPlayer.pause()
    }

    fun togglePlayPause() {
        if (exoPlayer.isPlaying) pause() else play()
    }

    fun seekTo(positionMs: Long) {
        // Duration is negative while unknown, so the upper bound becomes 0; e.g. seeking to 30000
        // before the duration is known lands at 0, and with a known duration of 20000 it is
        // clamped to 20000.
        val targetMs = positionMs.coerceIn(0, exoPlayer.duration.coerceAtLeast(0))
        com.obbetra.hisnkids.util.AppLog.i("HisnPlayer", "seekTo requested: target=${targetMs}ms (current=${exoPlayer.currentPosition}ms)")
        exoPlayer.seekTo(targetMs)
    }

    /**
     * The state flow is updated only when the controller accepts the mode, and the same flag is
     * returned to the caller.
     */
    fun setAudioMode(mode: AudioProcessingMode): Boolean {
        com.obbetra.hisnkids.util.AppLog.i("HisnPlayer", "setAudioMode requested: $mode")
        val applied = audioController.setMode(mode)
        if (applied) {
            exoPlayer.volume = 1f
            _playbackState.value = _playbackState.value.copy(
                audioMode = mode,
                pcmDiagnostics = audioProcessor.diagnostics.value
            )
        }
        return applied
    }

    /**
     * Forwarded to the controller as given, and the value plus fresh diagnostics are recorded in
     * the state.
     */
    fun setSimulatedDelay(delayMs: Long) {
        com.obbetra.hisnkids.util.AppLog.i("HisnPlayer", "setSimulatedDelay requested: ${delayMs}ms")
        audioController.setSimulatedDelay(delayMs)
        _playbackState.value = _playbackState.value.copy(
            simulatedDelayMs = delayMs,
            pcmDiagnostics = audioProcessor.diagnostics.value
        )
    }

    /**
     * Unknown times are negative constants in Media3, so both are clamped to 0 before reaching the
     * UI.
     */
    private fun updateState() {
        val duration = exoPlayer.duration.coerceAtLeast(0)
        val position = exoPlayer.currentPosition.coerceAtLeast(0)
        _playbackState.value = _playbackState.value.copy(
            isPlaying = exoPlayer.isPlaying,
            isBuffering = exoPlayer.playbackState == Player.STATE_BUFFERING,
            currentPositionMs = position,
            durationMs = duration,
            pcmDiagnostics = audioProcessor.diagnostics.value
        )
    }

    /**
     * Any running loop is cancelled first so repeated isPlaying events never leave two loops
     * writing state.
     */
    private fun startProgressTracker() {
        stopProgressTracker()
        progressJob = scope.launch {
            while (isActive) {
                updateState()
                // Position and diagnostics are refreshed twice a second while playing.
                delay(500)
            }
        }
    }

    private fun stopProgressTracker() {
        progressJob?.cancel()
        progressJob = null
    }

    /**
     * The loop is stopped before the player is released so it does not read a released player.
     */
    fun release() {
        com.obbetra.hisnkids.util.AppLog.i("HisnPlayer", "release() called")
        stopProgressTracker()
        exoPlayer.release()
    }
}
