/*
 * Lists quality caps with Arabic title and subtitle; AUTO carries -1 instead of a height.
 */
package com.obbetra.hisnkids.playback

enum class PlaybackQuality(val titleAr: String, val subtitleAr: String, val maxHeight: Int) {
    AUTO("تلقائي", "حسب سرعة النت", -1),
    HIGH("عالية", "1080p / 720p", 1080),
    MEDIUM("متوسطة", "480p", 480),
    DATA_SAVER("توفير البيانات", "360p", 360)
}
