/*
 * Immutable video metadata record; when no url is passed, a watch link is built from id.
 */
package com.obbetra.hisnkids.extractor.model

data class VideoSummary(
    val id: String,
    val title: String,
    val channelId: String? = null,
    val channelName: String? = null,
    val thumbnailUrl: String? = null,
    val durationSeconds: Long = 0L,
    val url: String = "https://www.youtube.com/watch?v=$id",
)
