/*
 * Serializable record of a video stored on the device, keyed by videoId, with a size label for
 * display.
 */
package com.obbetra.hisnkids.kids.model

import java.util.Locale
import kotlinx.serialization.Serializable

@Serializable
data class OfflineVideo(
    val videoId: String,
    val title: String,
    val channelName: String,
    val channelId: String = "",
    val thumbnailUrl: String = "",
    val durationSeconds: Long = 0L,
    val localFilePath: String,          // مسار الملف المحلي
    val fileSizeBytes: Long = 0L,
    val downloadedAt: Long = System.currentTimeMillis()
) {
    val id: String get() = videoId

    /** حجم الملف بالميجابايت */
    val fileSizeFormatted: String get() {
        // Binary megabytes: 1048576 bytes gives 1.0, 1572864 gives 1.5, and zero gives 0.0.
        val mb = fileSizeBytes / (1024.0 * 1024.0)
        // Locale.US keeps a dot as the decimal separator whatever the device locale.
        return String.format(Locale.US, "%.1f ميجابايت", mb)
    }
}
