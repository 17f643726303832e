package com.obbetra.hisnkids.extractor.model

data class StreamDetails(
    val videoId: String,
    val url: String,
    val title: String,
    val channelId: String? = null,
    val channelName: String? = null,
    val channelAvatarUrl: String? = null,
    val thumbnailUrl: String? = null,
    val durationSeconds: Long = 0,
    val description: String? = null,
    val videoStreams: List<VideoStreamRef> = listOf(),
    val audioStreams: List<AudioStreamRef> = listOf(),
    val isLive: Boolean = false,
    val isShort: Boolean = false,
    val tags: List<String> = listOf(),
    val category: String? = null,
    val ageLimit: Int = 0,
    val availableAtMs: Long = 0L
) {
    /**
     * Prefers the tallest stream with audio at or under the cap; if all exceed it, the shortest
     * such stream. Only when every stream is video-only does it fall back the same way over all
     * streams. Heights 360, 720, 1440 with cap 1080 give 720; only 1440 gives 1440. Null when
     * there are no video streams.
     */
    fun findBestProgressiveVideoStream(targetMaxHeight: Int = 1080): VideoStreamRef? {
        val progressiveStreams = videoStreams.filter { !it.isVideoOnly }
        return progressiveStreams.filter { it.height <= targetMaxHeight }.maxByOrNull { it.height }
            ?: progressiveStreams.minByOrNull { it.height }
            ?: videoStreams.filter { it.height <= targetMaxHeight }.maxByOrNull { it.height }
            ?: videoStreams.minByOrNull { it.height }
    }

    fun findBestAudioStream(): AudioStreamRef? {
        // Highest bitrate wins; ties keep the first listed. Null on an empty list.
        return audioStreams.maxByOrNull { it.bitrate }
    }

    /** All distinct audio track names/language codes for this stream. */
    fun distinctAudioTracks(): List<String> =
        audioStreams.mapNotNull { s ->
            when {
                // A non-blank track name takes precedence over the language code, so one stream
                // yields at most one entry; streams with both blank are dropped.
                s.audioTrackName.isNotBlank() -> s.audioTrackName
                s.languageCode.isNotBlank() -> s.languageCode
                else -> null
            }
        }.distinct()

    /**
     * Returns the first audio stream whose track name contains "Arabic" or "عرب"
     * (case-insensitive), or whose language code is "ar" or starts with "ar-".
     * Returns null if none match.
     */
    fun findArabicAudioStream(): AudioStreamRef? {
        return audioStreams.firstOrNull { s ->
            s.audioTrackName.contains("Arabic", ignoreCase = true)
                || s.audioTrackName.contains("عرب", ignoreCase = true)
                || s.languageCode.equals("ar", ignoreCase = true)
                || s.languageCode.startsWith("ar-", ignoreCase = true)
        }
    }

    /**
     * Returns the audio stream whose track name or language code equals [trackNameOrLang]
     * (case-insensitive), or the best audio stream if none match.
     */
    fun findAudioStreamForTrack(trackNameOrLang: String): AudioStreamRef? {
        // Exact match only, so "ar" does not match "ar-EG". Falls back to the highest-bitrate
        // stream, never null unless the list is empty.
        return audioStreams.firstOrNull { s ->
            s.audioTrackName.equals(trackNameOrLang, ignoreCase = true)
                || s.languageCode.equals(trackNameOrLang, ignoreCase = true)
        } ?: findBestAudioStream()
    }
}
