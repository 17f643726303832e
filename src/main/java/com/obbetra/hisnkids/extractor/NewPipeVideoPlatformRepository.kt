/*
 * Adapts the NewPipe extractor library to the app's VideoPlatformRepository by turning YouTube
 * stream, search, channel and related-video data into the app's own model types. Every fetch runs
 * on the IO dispatcher and returns a Result instead of throwing. The library is set up once per
 * process from the constructor, behind a double-checked lock in the companion object. Channel
 * paging keeps the last tab handler and page token in instance fields, so getChannelVideos must
 * run before getChannelVideosNextPage, and one instance pages one channel at a time. Stream
 * lookups that fail as unavailable get one retry through KidsClientFallback.
 */
package com.obbetra.hisnkids.extractor

import com.obbetra.hisnkids.extractor.model.AudioStreamRef
import com.obbetra.hisnkids.extractor.model.ChannelDetails
import com.obbetra.hisnkids.extractor.model.StreamDetails
import com.obbetra.hisnkids.extractor.model.VideoStreamRef
import com.obbetra.hisnkids.extractor.model.VideoSummary
import com.obbetra.hisnkids.util.AppLog
import com.obbetra.hisnkids.util.YouTubeChannelIdentity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.Page
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.channel.ChannelInfo
import org.schabi.newpipe.extractor.channel.tabs.ChannelTabInfo
import org.schabi.newpipe.extractor.exceptions.AgeRestrictedContentException
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException
import org.schabi.newpipe.extractor.exceptions.PrivateContentException
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem
import org.schabi.newpipe.extractor.stream.StreamType

/**
 * تنفيذ [VideoPlatformRepository] باستخدام NewPipeExtractor.
 * تُهيأ مكتبة NewPipe مرة واحدة بشكل آمن بين الخيوط.
 */
class NewPipeVideoPlatformRepository(
    downloader: OkHttpDownloader = OkHttpDownloader(),
    private val localization: Localization = Localization("ar", "SA"),
    private val contentCountry: ContentCountry = ContentCountry("SA"),
) : VideoPlatformRepository {

    /**
     * NewPipe is set up before any method can use it. Only the first successful setup's
     * downloader, localization and country take effect; later instances find the flag already set
     * and skip NewPipe.init.
     */
    init {
        ensureInitialized(downloader, localization, contentCountry)
    }

    /**
     * Merges muxed and video-only streams into one list, marked by isVideoOnly, so callers can
     * tell which entries need a separate audio track.
     */
    override suspend fun getStreamInfo(urlOrId: String): Result<StreamDetails> = withContext(Dispatchers.IO) {
        try {
            val url = normalizeYouTubeUrl(urlOrId)
            val info = StreamInfo.getInfo(url)
            // Muxed streams come first and video-only streams follow. A missing resolution becomes
            // "unknown" and a missing format becomes "mp4".
            val videoRefs = (info.videoStreams ?: emptyList())
                .map { s ->
                    VideoStreamRef(
                        url = s.content,
                        resolution = s.resolution ?: "unknown",
                        format = s.format?.name ?: "mp4",
                        isVideoOnly = false,
                        width = s.width,
                        height = s.height,
                    )
                } + (info.videoOnlyStreams ?: emptyList()).map { s ->
                VideoStreamRef(
                    url = s.content,
                    resolution = s.resolution ?: "unknown",
                    format = s.format?.name ?: "mp4",
                    isVideoOnly = true,
                    width = s.width,
                    height = s.height,
                )
            }
            // Both bitrate and averageBitrate are filled from averageBitrate. A missing track name
            // or locale becomes an empty string, and a missing format becomes "m4a".
            val audioRefs = (info.audioStreams ?: emptyList()).map { a ->
                AudioStreamRef(
                    url = a.content,
                    bitrate = a.averageBitrate,
                    format = a.format?.name ?: "m4a",
                    averageBitrate = a.averageBitrate,
                    audioTrackName = a.audioTrackName.orEmpty(),
                    languageCode = a.audioLocale?.language.orEmpty(),
                )
            }
            // Only the first thumbnail and the first avatar are kept. Each is null when its list
            // is null or empty.
            val thumb = info.thumbnails?.firstOrNull()?.url
            val channelAvatar = info.uploaderAvatars?.firstOrNull()?.url
            // isShort covers durations from 1 to 60 seconds inclusive: 45 gives true, while 61 and
            // 0 give false. videoId is taken from the raw input when info.id is null.
            Result.success(
                StreamDetails(
                    videoId = YouTubeDataApi.videoIdOf(info.id ?: urlOrId),
                    url = info.url ?: url,
                    title = info.name ?: "",
                    channelId = YouTubeChannelIdentity.channelId(info.uploaderUrl),
                    channelName = info.uploaderName,
                    channelAvatarUrl = channelAvatar,
                    thumbnailUrl = thumb,
                    durationSeconds = info.duration,
                    description = info.description?.content,
                    videoStreams = videoRefs,
                    audioStreams = audioRefs,
                    isLive = info.streamType == StreamType.LIVE_STREAM,
                    isShort = info.duration in 1..60,
                    tags = info.tags.orEmpty().filterNotNull(),
                    category = info.category,
                    ageLimit = info.ageLimit,
                ),
            )
        } catch (e: Exception) {
            // عند عدم توفر المحتوى (وليس بسبب القيود العمرية أو الخصوصية)
            // نجرّب عميلاً احتياطياً؛ وإلا تُمرَّر الأخطاء كما هي.
            if (e is ContentNotAvailableException &&
                e !is AgeRestrictedContentException &&
                e !is PrivateContentException
            ) {
                // The fallback id comes from the raw input, not from the normalized URL built
                // earlier.
                val videoId = YouTubeDataApi.videoIdOf(urlOrId)
                try {
                    val recovered = KidsClientFallback.fetch(videoId, localization, contentCountry)
                    return@withContext Result.success(recovered)
                } catch (fallbackError: Throwable) {
                    // The fallback's message is cut to 120 characters. Execution then falls
                    // through, so the caller receives the original extractor exception, not the
                    // fallback's error.
                    AppLog.w("HisnKidsClient", "KidsClientFallback failed for $urlOrId: ${fallbackError.message?.take(120)}")
                }
            }
            Result.failure(e)
        }
    }

    /**
     * Reads only the first page of search results. fetchPage must run before initialPage is read.
     * Channel and playlist items are dropped, so fewer summaries than hits can come back.
     */
    override suspend fun searchVideos(query: String): Result<List<VideoSummary>> = withContext(Dispatchers.IO) {
        try {
            val ext = ServiceList.YouTube.getSearchExtractor(query)
            ext.fetchPage()
            val items = ext.initialPage.items
                .filterIsInstance<StreamInfoItem>()
                .map { it.toSummary() }
            Result.success(items)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Pagination state للـ getChannelVideos / getChannelVideosNextPage
    @Volatile private var lastChannelNextPage: Page? = null
    /**
     * Both fields are volatile so a page token written on one IO thread is seen by a later call on
     * another thread. They are written one after the other, not as a single atomic update.
     */
    @Volatile private var lastChannelTabHandler: ListLinkHandler? = null

    /**
     * Becomes false once the library returns no nextPage, or once a channel with no tabs is
     * loaded.
     */
    override fun hasChannelVideosNextPage(): Boolean = lastChannelNextPage != null

    /**
     * Picks a tab in three steps. First, a tab whose URL contains "videos" or that has a content
     * filter containing "video". Otherwise, the first tab that is not shorts, community or about.
     * Otherwise, the first tab of any kind. For tabs [shorts, videos], the videos tab wins.
     */
    override suspend fun getChannelVideos(channelUrlOrId: String): Result<List<VideoSummary>> = withContext(Dispatchers.IO) {
        try {
            val url = normalizeChannelUrl(channelUrlOrId)
            val channelInfo = ChannelInfo.getInfo(url)
            val videosTab = channelInfo.tabs
                ?.firstOrNull { tab ->
                    val hasVideoFilter = tab.contentFilters.any { it.contains("video", ignoreCase = true) }
                    tab.url.contains("videos", ignoreCase = true) || hasVideoFilter
                }
                ?: channelInfo.tabs?.firstOrNull { tab ->
                    !tab.url.contains("shorts", ignoreCase = true) &&
                        !tab.url.contains("community", ignoreCase = true) &&
                        !tab.url.contains("about", ignoreCase = true)
                }
                ?: channelInfo.tabs?.firstOrNull()

            // Storing the handler and the token replaces any earlier channel's paging state. This
            // way next-page calls continue the channel fetched most recently.
            val items = if (videosTab != null) {
                val info = ChannelTabInfo.getInfo(ServiceList.YouTube, videosTab)
                lastChannelTabHandler = videosTab
                lastChannelNextPage = info.nextPage
                info.relatedItems
            } else {
                // Clearing both fields when no tab exists stops a later next-page call from
                // continuing a previous channel.
                lastChannelTabHandler = null
                lastChannelNextPage = null
                emptyList<InfoItem>()
            }
            val summaries = items.filterIsInstance<StreamInfoItem>().map { it.toSummary() }
            Result.success(summaries)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Returns an empty success list, not a failure, when nothing has been loaded yet or paging is
     * exhausted.
     */
    override suspend fun getChannelVideosNextPage(): Result<List<VideoSummary>> = withContext(Dispatchers.IO) {
        try {
            val handler = lastChannelTabHandler
            val currentPage = lastChannelNextPage
            if (handler == null || currentPage == null) {
                return@withContext Result.success(emptyList())
            }
            val more = ChannelTabInfo.getMoreItems(ServiceList.YouTube, handler, currentPage)
            // Only the page token moves forward. The handler stays the same, so every page comes
            // from the same tab.
            lastChannelNextPage = more.nextPage
            val summaries = more.items
                .filterIsInstance<StreamInfoItem>()
                .map { it.toSummary() }
            Result.success(summaries)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Loads the full stream page only to read its related items. Items that are not streams are
     * dropped.
     */
    override suspend fun getRelatedVideos(videoUrlOrId: String): Result<List<VideoSummary>> = withContext(Dispatchers.IO) {
        try {
            val url = normalizeYouTubeUrl(videoUrlOrId)
            val infoStream = StreamInfo.getInfo(url)
            val items = infoStream.relatedItems
                .filterIsInstance<StreamInfoItem>()
                .map { it.toSummary() }
            Result.success(items)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * id falls back to the normalized URL and name falls back to an empty string when the library
     * leaves them null.
     */
    override suspend fun getChannelInfo(channelUrlOrId: String): Result<ChannelDetails> = withContext(Dispatchers.IO) {
        try {
            val url = normalizeChannelUrl(channelUrlOrId)
            val info = ChannelInfo.getInfo(url)
            Result.success(
                ChannelDetails(
                    id = info.id ?: url,
                    name = info.name ?: "",
                    avatarUrl = info.avatars?.firstOrNull()?.url,
                    bannerUrl = info.banners?.firstOrNull()?.url,
                    description = info.description,
                    subscriberCount = info.subscriberCount,
                ),
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun normalizeYouTubeUrl(input: String): String {
        val trimmed = input.trim()
        return when {
            trimmed.startsWith("http://") || trimmed.startsWith("https://") -> trimmed
            trimmed.length == 11 && !trimmed.contains("/") -> "https://www.youtube.com/watch?v=$trimmed"
            else -> "https://www.youtube.com/watch?v=$trimmed"
        }
    }

    private fun normalizeChannelUrl(input: String): String {
        val trimmed = input.trim()
        return when {
            trimmed.startsWith("http://") || trimmed.startsWith("https://") -> trimmed
            trimmed.startsWith("@") -> "https://www.youtube.com/$trimmed"
            trimmed.startsWith("UC") && trimmed.length == 24 -> "https://www.youtube.com/channel/$trimmed"
            else -> "https://www.youtube.com/@$trimmed"
        }
    }

    companion object {
        @Volatile
        private var initialized = false

        private fun ensureInitialized(
            downloader: OkHttpDownloader,
            localization: Localization,
            contentCountry: ContentCountry,
        ) {
            // Double-checked locking: the volatile read skips the lock once setup is done. The
            // second check inside the lock stops two threads that both read false from both
            // calling NewPipe.init.
            if (!initialized) {
                synchronized(NewPipeVideoPlatformRepository::class.java) {
                    if (!initialized) {
                        NewPipe.init(downloader, localization, contentCountry)
                        // The flag is set only after init returns. If init throws, the next
                        // constructor tries again.
                        initialized = true
                    }
                }
            }
        }
    }
}
