// Stands in for the video platform the app reaches through the extractor, the Data API and the kids player client:
// a loopback HTTP server serving the catalogue in stubs/data/video-platform.json. It answers search (titles, channels,
// tags), watch data with streams on itself, channel pages and paged tabs, related videos, the Data API's
// made-for-kids / age-restricted flags, the kids client's player answer, plain placeholder thumbnails, and media as
// 16-bit PCM WAV (a tone plus noise, generated, at most maxMediaSeconds long) with Range support.
// Point the app at it with the JVM system property hisnkids.platform.url = start()'s result.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class VideoPlatformServer(
    catalogue: File = File("stubs/data/video-platform.json"),
    private val maxMediaSeconds: Double = 3.0,
) {
    private class Channel(val id: String, val handle: String, val name: String, val category: String,
                          val subscribers: Long, val description: String)

    private class Video(val id: String, val channel: Channel, val title: String, val duration: Long,
                        val tags: List<String>, val status: String?, val madeForKids: Boolean, val tracks: List<String>) {
        val live get() = status == "live"
    }

    private class Stream(val kind: String, val name: String, val height: Int, val bitrate: Int, val lang: String = "")

    private val channels: List<Channel>
    private val videos: List<Video>
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var base = ""

    init {
        val json = Json.parseToJsonElement(catalogue.readText()).jsonObject
        channels = json.getValue("channels").jsonArray.map { it.jsonObject }.map {
            Channel(it.text("id"), it.text("handle"), it.text("name"), it.text("category"),
                it.getValue("subscribers").jsonPrimitive.long, it.text("description"))
        }
        videos = json.getValue("videos").jsonArray.map { it.jsonObject }.map { v ->
            Video(v.text("id"), channels[v.getValue("channel").jsonPrimitive.int], v.text("title"),
                v.getValue("duration").jsonPrimitive.long, v.strings("tags"), v["status"]?.jsonPrimitive?.content,
                v["madeForKids"]?.jsonPrimitive?.boolean ?: true, v.strings("tracks").ifEmpty { listOf("ar") })
        }
    }

    fun start(): String {
        val pool = Executors.newCachedThreadPool()
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.executor = pool
        s.createContext("/") { ex ->
            try {
                route(ex)
            } catch (e: Exception) {
                reply(ex, 500, "text/plain", (e.message ?: e.toString()).toByteArray())
            } finally {
                ex.close()
            }
        }
        s.start()
        server = s
        executor = pool
        base = "http://127.0.0.1:${s.address.port}"
        return base
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = params(ex.requestURI.rawQuery)
        val page = query["page"]?.toIntOrNull() ?: 1
        when {
            // Search answers with this server's own JSON page of items and a "next" link, where
            // the platform's /results serves an HTML page; matching only counts query words found
            // in catalogue titles, channel names and tags.
            path == "/results" -> json(ex, 200, listPage(search(query["search_query"].orEmpty()), page, SEARCH_PAGE,
                "$HOME/results?search_query=${java.net.URLEncoder.encode(query["search_query"].orEmpty(), "UTF-8")}"))
            // /watch answers with a JSON object of details, streams and related items rather than
            // the platform's HTML watch page, and refuses private and age-restricted videos with
            // 403 and unknown ids with 404.
            path == "/watch" -> watch(ex, query["v"].orEmpty())
            path.startsWith("/channel/") || path.startsWith("/@") -> channel(ex, path.trim('/').split('/'), page)
            path == "/youtube/v3/videos" -> dataApi(ex, query)
            path == "/youtubei/v1/player" -> player(ex)
            path.startsWith("/thumb/") -> reply(ex, 200, "image/png", png(path.substringAfterLast('/').hashCode()))
            path.startsWith("/media/") -> media(ex, path.split('/'))
            else -> json(ex, 404, error("unavailable", "Not found"))
        }
    }

    // ── platform data ──────────────────────────────────────────────────────────

    private fun normalize(text: String) = text.lowercase()
        .replace(Regex("[\u064B-\u0652\u0640]"), "")
        .replace(Regex("[أإآ]"), "ا").replace('ة', 'ه').replace('ى', 'ي')

    /** Query words without the article and "for the", so "للأطفال" meets "أطفال". */
    private fun words(text: String) = normalize(text).split(Regex("[^\\p{L}\\p{N}]+")).map { w ->
        listOf("بال", "لل", "ال").firstOrNull { w.startsWith(it) && w.length - it.length >= 3 }
            ?.let { w.removePrefix(it) } ?: w
    }.filter { it.length >= 3 }.distinct()

    /** Matching channels first, then videos by the number of query words in title, channel and tags. */
    private fun search(q: String): List<JsonObject> {
        val terms = words(q)
        fun score(text: String) = normalize(text).let { t -> terms.count { it in t } }
        val found = videos.filter { it.status != "private" }
            .map { it to score("${it.title} ${it.channel.name} ${it.tags.joinToString(" ")}") }
            .filter { it.second > 0 }.sortedByDescending { it.second }.map { item(it.first) }
        val chans = channels.filter { terms.isNotEmpty() && score(it.name) == words(it.name).size }.map { c ->
            buildJsonObject { put("type", "channel"); put("name", c.name); put("url", channelUrl(c)); put("thumbnail", thumb(c.id)) }
        }
        return chans + found
    }

    private fun item(v: Video) = buildJsonObject {
        put("type", "stream")
        put("name", v.title)
        put("url", "$HOME/watch?v=${v.id}")
        put("uploader", v.channel.name)
        put("uploaderUrl", channelUrl(v.channel))
        put("duration", v.duration)
        put("live", v.live)
        put("thumbnail", thumb(v.id))
    }

    private fun listPage(items: List<JsonObject>, page: Int, size: Int, url: String) = buildJsonObject {
        put("items", JsonArray(items.drop((page - 1) * size).take(size)))
        if (items.size > page * size) put("next", "$url${if ('?' in url) '&' else '?'}page=${page + 1}")
    }

    private fun watch(ex: HttpExchange, id: String) {
        val v = videos.firstOrNull { it.id == id }
        if (v == null || v.status == "unavailable") return json(ex, 404, error("unavailable", "Video unavailable"))
        if (v.status == "private") return json(ex, 403, error("private", "This video is private"))
        if (v.status == "age") return json(ex, 403, error("age", "Sign in to confirm your age"))
        // Related videos are only other listed videos of the same channel or sharing a tag, at
        // most eight of them.
        val related = videos.filter { it !== v && it.status == null && (it.channel === v.channel || it.tags.any(v.tags::contains)) }
        json(ex, 200, buildJsonObject {
            put("id", v.id)
            put("url", "$HOME/watch?v=${v.id}")
            put("name", v.title)
            put("uploader", v.channel.name)
            put("uploaderUrl", channelUrl(v.channel))
            put("uploaderAvatar", thumb(v.channel.id))
            put("thumbnail", thumb(v.id))
            put("duration", v.duration)
            put("description", "${v.title}\n${v.channel.description}")
            put("live", v.live)
            putJsonArray("tags") { v.tags.forEach { add(JsonPrimitive(it)) } }
            put("category", v.channel.category)
            // Always 0; an age-restricted video never gets here, being refused with 403 above.
            put("ageLimit", 0)
            put("streams", JsonArray(streams(v).map { s ->
                buildJsonObject {
                    put("kind", s.kind)
                    put("url", mediaUrl(v, s))
                    // Every stream, the video ones included, is labelled WAV and serves generated
                    // audio only, where the platform serves MP4 or WebM media.
                    put("format", "WAV")
                    put("bitrate", s.bitrate)
                    if (s.height > 0) {
                        put("resolution", "${s.height}p"); put("height", s.height); put("width", s.height * 16 / 9)
                    }
                    if (s.kind == "audio" && v.tracks.size > 1) { put("track", trackName(s.lang)); put("lang", s.lang) }
                }
            }))
            put("related", JsonArray(related.take(8).map(::item)))
        })
    }

    private fun channel(ex: HttpExchange, parts: List<String>, page: Int) {
        val c = if (parts[0] == "channel") channels.firstOrNull { it.id == parts.getOrNull(1) }
        else channels.firstOrNull { "@" + it.handle.lowercase() == parts[0].lowercase() }
        if (c == null) return json(ex, 404, error("unavailable", "This channel does not exist"))
        val tab = parts.getOrNull(if (parts[0] == "channel") 2 else 1)
        val own = videos.filter { it.channel === c && it.status == null }
        when (tab) {
            null -> json(ex, 200, buildJsonObject {
                put("id", c.id)
                put("name", c.name)
                put("avatar", thumb(c.id))
                put("banner", thumb("banner-" + c.id))
                put("description", c.description)
                put("subscribers", c.subscribers)
                put("tabs", JsonArray(listOf("videos", "shorts").map { t ->
                    buildJsonObject { put("url", "${channelUrl(c)}/$t"); putJsonArray("filters") { add(JsonPrimitive(t)) } }
                }))
            })
            "videos" -> json(ex, 200, listPage(own.filter { it.duration > 60 }.map(::item), page, TAB_PAGE, "${channelUrl(c)}/videos"))
            "shorts" -> json(ex, 200, listPage(own.filter { it.duration in 1..60 }.map(::item), page, TAB_PAGE, "${channelUrl(c)}/shorts"))
            else -> json(ex, 404, error("unavailable", "No such tab"))
        }
    }

    /** The Data API's videos list: status.madeForKids and the age rating of the ids it knows. */
    private fun dataApi(ex: HttpExchange, query: Map<String, String>) {
        // Any non-blank key is accepted; the real Data API checks the key itself.
        if (query["key"].isNullOrBlank()) {
            return json(ex, 400, buildJsonObject { putJsonObject("error") { put("code", 400); put("message", "API key missing") } })
        }
        val ids = query["id"].orEmpty().split(',')
        json(ex, 200, buildJsonObject {
            put("items", JsonArray(videos.filter { it.id in ids }.map { v ->
                buildJsonObject {
                    put("id", v.id)
                    putJsonObject("status") { put("madeForKids", v.madeForKids) }
                    putJsonObject("contentDetails") {
                        putJsonObject("contentRating") { if (v.status == "age") put("ytRating", "ytAgeRestricted") }
                    }
                }
            }))
        })
    }

    /** The kids client's player answer: every catalogue video that is not private plays. */
    private fun player(ex: HttpExchange) {
        val body = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
        // Only videoId is read from the request body, so the client context the kids player sends
        // is ignored, and age-restricted videos play as well.
        val v = videos.firstOrNull { it.id == body["videoId"]?.jsonPrimitive?.content && it.status != "private" }
            ?: return json(ex, 200, buildJsonObject {
                putJsonObject("playabilityStatus") { put("status", "ERROR"); put("reason", "Video unavailable") }
            })
        fun JsonObjectBuilder.format(s: Stream) {
            put("url", mediaUrl(v, s))
            put("mimeType", "audio/wav")
            put("bitrate", s.bitrate)
            if (s.height > 0) { put("qualityLabel", "${s.height}p"); put("height", s.height); put("width", s.height * 16 / 9) }
            if (s.lang.isNotEmpty() && v.tracks.size > 1) {
                putJsonObject("audioTrack") { put("displayName", trackName(s.lang)); put("id", "${s.lang}.4") }
            }
        }
        val all = streams(v)
        json(ex, 200, buildJsonObject {
            putJsonObject("playabilityStatus") { put("status", "OK") }
            putJsonObject("videoDetails") {
                put("videoId", v.id)
                put("title", v.title)
                put("author", v.channel.name)
                put("channelId", v.channel.id)
                put("lengthSeconds", v.duration.toString())
                put("shortDescription", v.title)
                put("isLiveContent", v.live)
                putJsonArray("keywords") { v.tags.forEach { add(JsonPrimitive(it)) } }
                putJsonObject("thumbnail") { putJsonArray("thumbnails") { add(buildJsonObject { put("url", thumb(v.id)) }) } }
            }
            putJsonObject("streamingData") {
                put("formats", JsonArray(all.filter { it.kind == "progressive" }.map { s -> buildJsonObject { format(s) } }))
                put("adaptiveFormats", JsonArray(all.filter { it.kind != "progressive" }.map { s -> buildJsonObject { format(s) } }))
            }
        })
    }

    private fun streams(v: Video) = listOf(
        Stream("progressive", "p360", 360, 500_000),
        Stream("progressive", "p720", 720, 1_500_000),
        Stream("video-only", "v480", 480, 800_000),
        Stream("video-only", "v1080", 1080, 3_000_000),
    ) + v.tracks.mapIndexed { i, lang -> Stream("audio", "a-$lang", 0, 128_000 - 32_000 * i, lang) }

    private fun trackName(lang: String) = when (lang) {
        "ar" -> "Arabic"
        "en" -> "English original"
        else -> lang
    }

    // ── media and images ──────────────────────────────────────────────────────

    private fun media(ex: HttpExchange, parts: List<String>) {
        val v = videos.firstOrNull { it.id == parts.getOrNull(2) }
        val s = v?.let(::streams)?.firstOrNull { "${it.name}.wav" == parts.getOrNull(3) }
        if (v == null || s == null) return reply(ex, 404, "text/plain", "no such media".toByteArray())
        val seconds = if (v.duration > 0) minOf(v.duration.toDouble(), maxMediaSeconds) else maxMediaSeconds
        // The media is a tone at 220 + 110 × the stream's index Hz, cut to maxMediaSeconds: with
        // the default 3 s, a 600-second video's first audio track (index 4) is a 660 Hz tone of
        // 132300 frames, 529244 bytes.
        val wav = wav(seconds, 220.0 + 110 * streams(v).indexOf(s), v.id.hashCode())
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        val range = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
            ?: return reply(ex, 200, "audio/wav", wav)
        val (a, b) = range.destructured
        val start = if (a.isEmpty()) maxOf(0, wav.size - (b.toIntOrNull() ?: 0)) else a.toInt()
        val end = if (a.isEmpty() || b.isEmpty()) wav.size - 1 else minOf(b.toInt(), wav.size - 1)
        if (start >= wav.size || start > end) {
            ex.responseHeaders.add("Content-Range", "bytes */${wav.size}")
            return reply(ex, 416, "text/plain", ByteArray(0))
        }
        ex.responseHeaders.add("Content-Range", "bytes $start-$end/${wav.size}")
        reply(ex, 206, "audio/wav", wav.copyOfRange(start, end + 1))
    }

    /** 16-bit stereo PCM at 44.1 kHz: a sine tone with a little noise. */
    private fun wav(seconds: Double, tone: Double, seed: Int): ByteArray {
        val rate = 44100
        val frames = (rate * seconds).toInt()
        val buf = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray()).putInt(36 + frames * 4).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(2).putInt(rate).putInt(rate * 4).putShort(4).putShort(16)
            .put("data".toByteArray()).putInt(frames * 4)
        val noise = Random(seed)
        for (i in 0 until frames) {
            val x = 0.3 * sin(2 * PI * tone * i / rate) + 0.05 * (noise.nextDouble() * 2 - 1)
            val sample = (x * Short.MAX_VALUE).toInt().toShort()
            buf.putShort(sample).putShort(sample)
        }
        return buf.array()
    }

    /** A 64×36 PNG of one colour. */
    private fun png(seed: Int): ByteArray {
        val (w, h) = 64 to 36
        val rgb = byteArrayOf((seed shr 16).toByte(), (seed shr 8).toByte(), seed.toByte())
        val raw = ByteArrayOutputStream()
        repeat(h) { raw.write(0); repeat(w) { raw.write(rgb) } }
        val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
        val packed = ByteArrayOutputStream()
        val chunk = ByteArray(4096)
        while (!deflater.finished()) packed.write(chunk, 0, deflater.deflate(chunk))
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun part(type: String, data: ByteArray) {
            val crc = CRC32().apply { update(type.toByteArray()); update(data) }
            out.write(ByteBuffer.allocate(4).putInt(data.size).array())
            out.write(type.toByteArray()); out.write(data)
            out.write(ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
        }
        part("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(2).put(0).put(0).put(0).array())
        part("IDAT", packed.toByteArray())
        part("IEND", ByteArray(0))
        return out.toByteArray()
    }

    // ── plumbing ──────────────────────────────────────────────────────────────

    private fun channelUrl(c: Channel) = "$HOME/channel/${c.id}"
    private fun thumb(key: String) = "$base/thumb/$key.png"
    private fun mediaUrl(v: Video, s: Stream) = "$base/media/${v.id}/${s.name}.wav"
    private fun error(kind: String, reason: String) = buildJsonObject { put("error", kind); put("reason", reason) }

    private fun params(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { p -> URLDecoder.decode(p.substringBefore('='), "UTF-8") to URLDecoder.decode(p.substringAfter('=', ""), "UTF-8") }

    private fun json(ex: HttpExchange, code: Int, body: JsonObject) =
        reply(ex, code, "application/json; charset=utf-8", body.toString().toByteArray())

    private fun reply(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.write(body)
    }

    private fun JsonObject.text(key: String) = getValue(key).jsonPrimitive.content
    private fun JsonObject.strings(key: String) = (this[key] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()

    private companion object {
        /** The platform's own address, as its links name it; requests come to this server instead. */
        const val HOME = "https://www.youtube.com"
        const val SEARCH_PAGE = 20
        const val TAB_PAGE = 5
    }
}
