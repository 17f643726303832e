/*
 * Fetches one video's playback data directly from the player endpoint. fetch builds a client
 * context from the caller's language and country, POSTs it with the video id, checks the
 * playability status, and then reshapes videoDetails and streamingData into a StreamDetails. The
 * call blocks the calling thread on the network. HTTP and playability failures throw IOException,
 * and a reply that lacks a required field throws JSONException.
 */
package com.obbetra.hisnkids.extractor

import com.obbetra.hisnkids.extractor.model.AudioStreamRef
import com.obbetra.hisnkids.extractor.model.StreamDetails
import com.obbetra.hisnkids.extractor.model.VideoStreamRef
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization

/**
 * A second client for videos the extractor reports unavailable: the platform's kids web client
 * asks the player endpoint for the video and its streams. Throws when the video is not playable.
 */
object KidsClientFallback {
    /**
     * Sent as clientName and clientVersion in every request's context.
     */
    private const val CLIENT_NAME = "WEB_KIDS"
    private const val CLIENT_VERSION = "2.20250101.00.00"

    /**
     * One client is shared by all fetches: a connection must open within 15 seconds and each read
     * must finish within 20, or the call throws.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** The JVM system property `hisnkids.platform.url` points the client at a stand-in server. */
    private fun baseUrl(): String =
        System.getProperty("hisnkids.platform.url")?.trimEnd('/') ?: "https://www.youtubekids.com"

    fun fetch(videoId: String, localization: Localization, contentCountry: ContentCountry): StreamDetails {
        val clientInfo = JSONObject()
            .put("clientName", CLIENT_NAME)
            .put("clientVersion", CLIENT_VERSION)
            .put("hl", localization.languageCode)
            .put("gl", contentCountry.countryCode)
        val body = JSONObject()
            .put("videoId", videoId)
            .put("context", JSONObject().put("client", clientInfo))
        val request = Request.Builder()
            .url("${baseUrl()}/youtubei/v1/player?prettyPrint=false")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // use closes the response on every path. A non-2xx reply throws, for example "HTTP 403". A
        // missing body becomes an empty string, which JSONObject rejects with a JSONException.
        val json = client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            JSONObject(response.body?.string().orEmpty())
        }
        val status = json.optJSONObject("playabilityStatus")
        // The fetch fails when playabilityStatus is missing or its status is anything but OK. The
        // reason becomes the message, or "not playable" when the reason is absent or blank.
        if (status?.optString("status") != "OK") {
            throw IOException(status?.optString("reason")?.ifBlank { null } ?: "not playable")
        }
        // videoDetails is required, while a missing streamingData only leaves both stream lists
        // empty.
        val details = json.getJSONObject("videoDetails")
        val streaming = json.optJSONObject("streamingData") ?: JSONObject()
        val adaptive = streaming.optJSONArray("adaptiveFormats").objects()
        // Muxed formats carry audio; adaptive formats with a picture size are video-only, the rest audio.
        val videoRefs = streaming.optJSONArray("formats").objects().map { it.videoRef(isVideoOnly = false) } +
            adaptive.filter { it.has("width") }.map { it.videoRef(isVideoOnly = true) }
        // An audioTrack id such as "en.4" gives the language code "en"; with no audioTrack, the
        // name and code are empty. averageBitrate falls back to bitrate.
        val audioRefs = adaptive.filter { !it.has("width") }.map { f ->
            val track = f.optJSONObject("audioTrack")
            AudioStreamRef(
                url = f.getString("url"),
                bitrate = f.optInt("bitrate"),
                format = subtype(f),
                averageBitrate = f.optInt("averageBitrate", f.optInt("bitrate")),
                audioTrackName = track?.optString("displayName").orEmpty(),
                languageCode = track?.optString("id").orEmpty().substringBefore('.'),
            )
        }
        // An absent or non-numeric length gives 0. A video counts as a short only for 1 to 60
        // seconds: 0 does not, 60 does, and 61 does not.
        val duration = details.optString("lengthSeconds").toLongOrNull() ?: 0L
        val id = details.optString("videoId", videoId)
        // The thumbnail is the last entry in the thumbnails list, or null when there is none; a
        // blank channel or description becomes null.
        return StreamDetails(
            videoId = id,
            url = "https://www.youtube.com/watch?v=$id",
            title = details.optString("title"),
            channelId = details.optString("channelId").ifBlank { null },
            channelName = details.optString("author").ifBlank { null },
            thumbnailUrl = details.optJSONObject("thumbnail")?.optJSONArray("thumbnails").objects()
                .lastOrNull()?.optString("url"),
            durationSeconds = duration,
            description = details.optString("shortDescription").ifBlank { null },
            videoStreams = videoRefs,
            audioStreams = audioRefs,
            isLive = details.optBoolean("isLiveContent"),
            isShort = duration in 1..60,
            tags = details.optJSONArray("keywords")?.let { k -> List(k.length()) { k.getString(it) } }.orEmpty(),
        )
    }

    /**
     * A missing array becomes an empty list, so absent format lists yield no streams instead of
     * throwing.
     */
    private fun JSONArray?.objects(): List<JSONObject> =
        if (this == null) emptyList() else List(length()) { getJSONObject(it) }

    /** "audio/wav; codecs=…" → "wav". */
    private fun subtype(format: JSONObject): String =
        format.optString("mimeType").substringAfter('/').substringBefore(';').trim()

    /**
     * getString makes url required, so a single format without a url fails the whole fetch. A
     * missing qualityLabel gives "unknown", and missing sizes give 0.
     */
    private fun JSONObject.videoRef(isVideoOnly: Boolean) = VideoStreamRef(
        url = getString("url"),
        resolution = optString("qualityLabel", "unknown"),
        format = subtype(this),
        isVideoOnly = isVideoOnly,
        height = optInt("height"),
        width = optInt("width"),
    )
}
