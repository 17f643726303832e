// Stand-in for the NewPipe Extractor library's core (org.schabi.newpipe.extractor): NewPipe.init, the YouTube
// service and its search, info items, pages and images. Written from the app's calls. It asks the platform for
// its data through the Downloader given to NewPipe.init, at the address the JVM system property
// `hisnkids.platform.url` names (a stand-in server), or at the platform's own address when that is unset.
package org.schabi.newpipe.extractor

import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.exceptions.AgeRestrictedContentException
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException
import org.schabi.newpipe.extractor.exceptions.ExtractionException
import org.schabi.newpipe.extractor.exceptions.ParsingException
import org.schabi.newpipe.extractor.exceptions.PrivateContentException
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization
import org.schabi.newpipe.extractor.stream.StreamInfoItem
import org.schabi.newpipe.extractor.stream.StreamType

object NewPipe {
    @Volatile internal var downloader: Downloader? = null
    @Volatile internal var localization = Localization("en", "GB")
    @Volatile internal var contentCountry = ContentCountry("GB")

    fun init(downloader: Downloader, localization: Localization, contentCountry: ContentCountry) {
        this.downloader = downloader
        this.localization = localization
        this.contentCountry = contentCountry
    }
}

object ServiceList {
    /**
     * Here the YouTube service is a bare StreamingService offering only a search extractor; the
     * library's YouTube service also gives stream, channel, playlist and other extractors.
     */
    val YouTube = StreamingService("YouTube")
}

class StreamingService(val name: String) {
    fun getSearchExtractor(query: String) = SearchExtractor(query)
}

/** Search results for one query; [fetchPage] asks the platform, then [initialPage] holds the first page. */
class SearchExtractor(val query: String) {
    private var page: InfoItemsPage? = null

    val initialPage: InfoItemsPage
        get() = page ?: throw IllegalStateException("fetchPage() was not called")

    fun fetchPage() {
        val q = URLEncoder.encode(query, "UTF-8")
        page = Platform.itemsPage(Platform.get("${Platform.HOME}/results?search_query=$q"))
    }
}

open class InfoItem(val name: String, val url: String, val thumbnails: List<Image>)

/**
 * Only a URL here; the library's Image also has a height, a width and a resolution level.
 */
class Image(val url: String)

/** Where the next page of a list starts. */
class Page(val url: String)

/**
 * Holds no list of extraction errors, which the library's InfoItemsPage also carries.
 */
class InfoItemsPage(val items: List<InfoItem>, val nextPage: Page?)

/** The platform's address and its answers, read as JSON. */
internal object Platform {
    const val HOME = "https://www.youtube.com"
    private val host = Regex("^https?://(?:www\\.|m\\.)?youtube\\.com")

    private fun address(url: String): String {
        val base = System.getProperty("hisnkids.platform.url")?.trimEnd('/') ?: return url
        return host.replace(url, Regex.escapeReplacement(base))
    }

    /** Asks the platform for [url]; its error answers become the matching exceptions. */
    fun get(url: String): JsonObject {
        val downloader = NewPipe.downloader ?: throw IllegalStateException("NewPipe.init was not called")
        val language = "${NewPipe.localization.languageCode}-${NewPipe.contentCountry.countryCode}"
        val response = downloader.execute(Request("GET", address(url), mapOf("Accept-Language" to language)))
        val json = try {
            Json.parseToJsonElement(response.body).jsonObject
        } catch (e: Exception) {
            throw ParsingException("Could not read the answer for $url (HTTP ${response.code})", e)
        }
        val reason = json.str("reason") ?: "Content not available"
        when (json.str("error")) {
            null -> {}
            "age" -> throw AgeRestrictedContentException(reason)
            "private" -> throw PrivateContentException(reason)
            else -> throw ContentNotAvailableException(reason)
        }
        if (response.code !in 200..299) throw ExtractionException("HTTP ${response.code} for $url")
        return json
    }

    fun itemsPage(json: JsonObject) = InfoItemsPage(items(json, "items"), json.str("next")?.let(::Page))

    fun items(json: JsonObject, key: String): List<InfoItem> = json.objects(key).map { item ->
        val thumbnails = listOfNotNull(item.str("thumbnail")?.let(::Image))
        val name = item.str("name").orEmpty()
        val url = item.str("url").orEmpty()
        if (item.str("type") == "stream") {
            StreamInfoItem(
                name, url, thumbnails,
                uploaderName = item.str("uploader"),
                uploaderUrl = item.str("uploaderUrl"),
                duration = item.long("duration"),
                streamType = if (item.bool("live")) StreamType.LIVE_STREAM else StreamType.VIDEO_STREAM,
            )
        } else {
            InfoItem(name, url, thumbnails)
        }
    }
}

internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
internal fun JsonObject.long(key: String): Long = this[key]?.jsonPrimitive?.longOrNull ?: 0L
internal fun JsonObject.bool(key: String): Boolean = this[key]?.jsonPrimitive?.booleanOrNull ?: false
internal fun JsonObject.strings(key: String): List<String> =
    (this[key] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty()
internal fun JsonObject.objects(key: String): List<JsonObject> = (this[key] as? JsonArray)?.map { it.jsonObject }.orEmpty()
