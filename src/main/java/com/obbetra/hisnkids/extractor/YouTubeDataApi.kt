package com.obbetra.hisnkids.extractor

import com.obbetra.hisnkids.BuildConfig
import com.obbetra.hisnkids.util.AppLog
import com.obbetra.hisnkids.util.YouTubeUrlParser
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * The platform's Data API: made-for-kids and age-restricted flags of videos, asked for in
 * batches and kept for the life of the process. Without an API key (the build's placeholder)
 * it is off and answers nothing.
 */
object YouTubeDataApi {
    private const val TAG = "HisnApi"
    private const val PLACEHOLDER_KEY = "YOUR_YOUTUBE_API_KEY"
    /**
     * Ids per request: 120 uncached ids go out as three calls of 50, 50 and 20.
     */
    private const val BATCH = 50

    internal var apiKey: String = BuildConfig.YOUTUBE_API_KEY

    /**
     * Never evicted. Only ids the API returned are stored, so unknown or failed ids are asked for
     * again on every call.
     */
    private val cache = ConcurrentHashMap<String, VideoFlags>()
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** The JVM system property `hisnkids.platform.url` points the API at a stand-in server. */
    private fun baseUrl(): String =
        System.getProperty("hisnkids.platform.url")?.trimEnd('/') ?: "https://www.googleapis.com"

    /**
     * A blank key or the build placeholder both mean the API is off.
     */
    fun isConfigured(): Boolean = apiKey.isNotBlank() && apiKey != PLACEHOLDER_KEY

    /** The video id of a link, or the trimmed text itself when it holds no link. */
    fun videoIdOf(urlOrId: String): String = YouTubeUrlParser.extractVideoId(urlOrId) ?: urlOrId.trim()

    fun cached(id: String): VideoFlags? = cache[id]

    /** Flags of [ids] that the API knows; ids it does not list, or that failed, are missing from the map. */
    suspend fun flagsFor(ids: List<String>): Map<String, VideoFlags> {
        // Off is not an error: callers get an empty map and must treat every id as unknown.
        if (!isConfigured()) return emptyMap()
        // distinct() keeps a repeated id from being fetched twice or counted twice in a batch.
        val wanted = ids.distinct()
        withContext(Dispatchers.IO) {
            // A failing batch is logged and skipped, so the other batches still fill the cache.
            wanted.filter { !cache.containsKey(it) }.chunked(BATCH).forEach { batch ->
                try {
                    fetch(batch)
                } catch (e: Exception) {
                    AppLog.w(TAG, "Data API lookup of ${batch.size} ids failed: ${e.message}")
                }
            }
        }
        // Read back from the cache, so ids cached by earlier calls are answered too.
        return wanted.mapNotNull { id -> cache[id]?.let { id to it } }.toMap()
    }

    private fun fetch(batch: List<String>) {
        val url = "${baseUrl()}/youtube/v3/videos".toHttpUrl().newBuilder()
            .addQueryParameter("part", "status,contentDetails")
            .addQueryParameter("id", batch.joinToString(","))
            .addQueryParameter("key", apiKey)
            .build()
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            // A reply without items caches nothing, and every id in the batch stays unknown.
            val items = JSONObject(response.body?.string().orEmpty()).optJSONArray("items") ?: return
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                val rating = item.optJSONObject("contentDetails")?.optJSONObject("contentRating")?.optString("ytRating")
                // An item without an id makes getString throw, which ends the batch; items before
                // it stay cached. A missing madeForKids reads as false.
                cache[item.getString("id")] = VideoFlags(
                    madeForKids = item.optJSONObject("status")?.optBoolean("madeForKids") == true,
                    ageRestricted = rating == "ytAgeRestricted",
                )
            }
        }
    }
}
