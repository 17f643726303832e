package com.obbetra.hisnkids.extractor.model

/**
 * One audio-only stream of a video. Track name and language code are empty strings when unknown.
 */
data class AudioStreamRef(
    val url: String,
    val bitrate: Int,
    val format: String,
    val averageBitrate: Int = bitrate,
    val audioTrackName: String = "",
    val languageCode: String = ""
)
