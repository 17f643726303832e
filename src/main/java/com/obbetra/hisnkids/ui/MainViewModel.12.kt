package com.obbetra.hisnkids.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obbetra.hisnkids.extractor.model.StreamDetails
import com.obbetra.hisnkids.extractor.model.VideoSummary
import com.obbetra.hisnkids.kids.manager.KidsModeManager
import com.obbetra.hisnkids.kids.manager.WatchTimeManager
import com.obbetra.hisnkids.kids.model.ChildProfile
import com.obbetra.hisnkids.kids.model.OfflineVideo
import com.obbetra.hisnkids.kids.policy.TocaBocaFilter
import com.obbetra.hisnkids.playback.OfflineVideoManager
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : ViewModel() {

    private val modeManager = KidsModeManager(application)
    private val watchTimeManager = WatchTimeManager(application)
    val offlineVideoManager = OfflineVideoManager(application)

    /**
     * Held privately so screens cannot switch profiles through this class; the mode manager owns
     * the value.
     */
    private val activeProfile: StateFlow<ChildProfile> = modeManager.activeProfile

    val offlineVideos: StateFlow<List<OfflineVideo>> = offlineVideoManager.offlineVideos
    val totalStorageUsed: StateFlow<Long> = offlineVideoManager.totalStorageUsed
    /**
     * Progress is keyed by video id, one value per running download.
     */
    val downloadProgress: StateFlow<Map<String, Float>> = offlineVideoManager.downloadProgress

    /**
     * Fixed seed list with ids, titles, channels, thumbnail links and durations in seconds, used
     * as-is and never passed through the block filter.
     */
    private fun getFallbackSafeSeeds(): List<VideoSummary> {
        return listOf(
            VideoSummary("SMDEeb5qhBc", "قصة أصحاب الفيل كرتون - قصص القرآن للأطفال كرتون اسلامي", null, "BelarabyApps - بالعربى نتعلم", "https://i.ytimg.com/vi/SMDEeb5qhBc/hqdefault.jpg", 215),
            VideoSummary("aqz-KE-bpKQ", "Big Buck Bunny 60fps 4K - فيلم كرتوني ممتع", null, "Blender Animation", "https://i.ytimg.com/vi/aqz-KE-bpKQ/hqdefault.jpg", 635),
            VideoSummary("jNQXAC9IVRw", "في حديقة الحيوان - استكشاف الحيوانات للأطفال", null, "jawed", "https://i.ytimg.com/vi/jNQXAC9IVRw/hqdefault.jpg", 19),
            VideoSummary("Z1BCujX3pw8", "أنشودة الحروف العربية للأطفال - طيور الجنة", null, "أناشيد الروضة", "https://i.ytimg.com/vi/Z1BCujX3pw8/hqdefault.jpg", 180),
            VideoSummary("w7pYkwYv1S8", "تعليم الألوان للأطفال باللغة العربية بالكرتون", null, "عالم الصغار", "https://i.ytimg.com/vi/w7pYkwYv1S8/hqdefault.jpg", 240),
            VideoSummary("kJQP7kiw5Fk", "سورة الفاتحة مكررة للأطفال مع الترديد بصوت جميل", null, "تحفيظ القرآن للصغار", "https://i.ytimg.com/vi/kJQP7kiw5Fk/hqdefault.jpg", 300),
            VideoSummary("k2qgadSvNyU", "تعليم أصوات الحيوانات وأسمائها للأطفال الصغار", null, "روضة الأطفال التعليمية", "https://i.ytimg.com/vi/k2qgadSvNyU/hqdefault.jpg", 210),
            VideoSummary("fJ9rUzIMcZQ", "أنشودة الأرقام والأعداد للأطفال الصغار", null, "براعم الإيمان", "https://i.ytimg.com/vi/fJ9rUzIMcZQ/hqdefault.jpg", 195)
        )
    }

    fun downloadVideo(video: VideoSummary, streamDetails: StreamDetails) {
        // Outside parent mode, blocked content can't be downloaded either
        if (!modeManager.isParentMode()) {
            // Only the stream details' title, tags, description and channel id are checked here;
            // the VideoSummary passed in is never consulted, so the filter sees what the stream
            // reported.
            if (TocaBocaFilter.isBlocked(
                    title = streamDetails.title,
                    tags = streamDetails.tags,
                    description = streamDetails.description,
                    channelId = streamDetails.channelId
                )
            ) {
                // Returns without feedback, so callers get no signal that the download was refused
                // and any progress entry never appears.
                return 
            }
        }
        offlineVideoManager.startDownload(video, streamDetails)
    }

    fun deleteOfflineVideo(videoId: String) {
        // Deletion runs in viewModelScope, so it is cancelled if the view model is cleared before
        // it finishes; startDownload is called directly instead.
        viewModelScope.launch {
            offlineVideoManager.deleteOfflineVideo(videoId)
        }
    }

    fun refreshWatchTime() {
        // Reads the profile current at call time; usage is refreshed once per call, not kept in
        // step with later profile switches.
        watchTimeManager.refreshUsage(activeProfile.value)
    }
}
