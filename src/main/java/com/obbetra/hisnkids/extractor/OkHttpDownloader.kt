/*
 * Bridges the extractor's Downloader to OkHttp: each Request becomes an OkHttp call carrying a
 * fixed browser User-Agent, runs synchronously on the calling thread, and returns its status code
 * and whole body text as the extractor's Response.
 */
package com.obbetra.hisnkids.extractor

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response

/** The extractor's network access, on OkHttp. */
class OkHttpDownloader(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build(),
) : Downloader() {

    override fun execute(request: Request): Response {
        val builder = okhttp3.Request.Builder()
            .url(request.url)
            .method(request.method, request.body?.toRequestBody())
            .header("User-Agent", USER_AGENT)
        request.headers.forEach { (name, value) -> builder.header(name, value) }
        // use closes the response once the body is read. A missing body becomes an empty string,
        // and non-2xx codes are returned in the Response rather than thrown.
        client.newCall(builder.build()).execute().use { response ->
            return Response(response.code, response.body?.string().orEmpty())
        }
    }

    companion object {
        private const val USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0"
    }
}
