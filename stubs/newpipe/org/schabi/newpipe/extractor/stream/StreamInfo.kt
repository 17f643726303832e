// Stand-in for the NewPipe Extractor library's stream classes (org.schabi.newpipe.extractor.stream): StreamInfo
// (a video's details, streams and related items), StreamInfoItem, StreamType, VideoStream, AudioStream, MediaFormat
// and Description. Written from the app's calls; StreamInfo.getInfo asks the platform for the video's watch data.
package org.schabi.newpipe.extractor.stream

import java.util.Locale
import kotlinx.serialization.json.JsonObject
import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.Platform
import org.schabi.newpipe.extractor.bool
import org.schabi.newpipe.extractor.exceptions.ParsingException
import org.schabi.newpipe.extractor.long
import org.schabi.newpipe.extractor.objects
import org.schabi.newpipe.extractor.str
import org.schabi.newpipe.extractor.strings

/**
 * Only two kinds here, picked by the answer's live flag; NewPipe's StreamType also has NONE,
 * AUDIO_STREAM, AUDIO_LIVE_STREAM and the post-live kinds.
 */
enum class StreamType { VIDEO_STREAM, LIVE_STREAM }

enum class MediaFormat { MPEG_4, WEBM, M4A, WAV }

class Description(val content: String)

class VideoStream(
    val content: String,
    val resolution: String,
    val format: MediaFormat?,
    val width: Int,
    val height: Int,
    val isVideoOnly: Boolean,
)

class AudioStream(
    val content: String,
    val averageBitrate: Int,
    val format: MediaFormat?,
    val audioTrackName: String?,
    val audioLocale: Locale?,
)

class StreamInfoItem(
    name: String,
    url: String,
    thumbnails: List<Image>,
    val uploaderName: String?,
    val uploaderUrl: String?,
    val duration: Long,
    val streamType: StreamType,
) : InfoItem(name, url, thumbnails)

class StreamInfo private constructor(json: JsonObject) {
    val id: String = json.str("id").orEmpty()
    val url: String = json.str("url").orEmpty()
    val name: String = json.str("name").orEmpty()
    val uploaderName: String? = json.str("uploader")
    val uploaderUrl: String? = json.str("uploaderUrl")
    val uploaderAvatars: List<Image> = listOfNotNull(json.str("uploaderAvatar")?.let(::Image))
    val thumbnails: List<Image> = listOfNotNull(json.str("thumbnail")?.let(::Image))
    val duration: Long = json.long("duration")
    val description: Description? = json.str("description")?.let(::Description)
    val streamType: StreamType = if (json.bool("live")) StreamType.LIVE_STREAM else StreamType.VIDEO_STREAM
    val tags: List<String> = json.strings("tags")
    val category: String = json.str("category").orEmpty()
    val ageLimit: Int = json.long("ageLimit").toInt()
    val relatedItems: List<InfoItem> = Platform.items(json, "related")

    private val streams = json.objects("streams")
    private fun format(s: JsonObject) = MediaFormat.entries.firstOrNull { it.name == s.str("format") }
    private fun video(kind: String) = streams.filter { it.str("kind") == kind }.map { s ->
        VideoStream(s.str("url").orEmpty(), s.str("resolution").orEmpty(), format(s),
            s.long("width").toInt(), s.long("height").toInt(), isVideoOnly = kind == "video-only")
    }

    val videoStreams: List<VideoStream> = video("progressive")
    val videoOnlyStreams: List<VideoStream> = video("video-only")
    val audioStreams: List<AudioStream> = streams.filter { it.str("kind") == "audio" }.map { s ->
        AudioStream(s.str("url").orEmpty(), s.long("bitrate").toInt(), format(s),
            s.str("track"), s.str("lang")?.let(Locale::forLanguageTag))
    }

    companion object {
        private val videoLink = Regex(
            "^https?://(?:(?:www\\.|m\\.)?youtube\\.com/(?:watch\\?(?:[^#]*&)?v=|shorts/|embed/|live/)|youtu\\.be/)" +
                "([A-Za-z0-9_-]{11})(?![A-Za-z0-9_-])"
        )

        /** The details of the video [url] links to; a link that names no video is a [ParsingException]. */
        @JvmStatic
        fun getInfo(url: String): StreamInfo {
            // Only YouTube watch, shorts, embed, live and youtu.be links are read here, anything
            // else being a ParsingException; NewPipe's getInfo first picks whichever of its
            // services handles the link.
            val id = videoLink.find(url.trim())?.groupValues?.get(1)
                ?: throw ParsingException("Not a video link: $url")
            return StreamInfo(Platform.get("${Platform.HOME}/watch?v=$id"))
        }
    }
}
