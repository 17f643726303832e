/*
 * Describes one video stream; StreamDetails picks among these by height and isVideoOnly.
 */
package com.obbetra.hisnkids.extractor.model

data class VideoStreamRef(
    val url: String,
    val resolution: String,
    val format: String,
    val isVideoOnly: Boolean = false,
    val height: Int = 0,
    val width: Int = 0
)
