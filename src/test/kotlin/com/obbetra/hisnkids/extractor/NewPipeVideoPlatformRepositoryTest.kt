/*
 * Tests NewPipeVideoPlatformRepository against a local VideoPlatformServer whose URL is set once
 * for the class in hisnkids.platform.url. Each test runs its suspend calls in runBlocking. The
 * tests cover search filtering, stream details and their helper lookups, and channel videos paged
 * through state the repository keeps between calls. They also cover related videos and channel
 * info, which errors go to the fallback client, link normalisation, short and live flags, and
 * YouTubeDataApi flags that exist only with an API key.
 */
package com.obbetra.hisnkids.extractor

import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.schabi.newpipe.extractor.exceptions.AgeRestrictedContentException
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException
import org.schabi.newpipe.extractor.exceptions.PrivateContentException
import stubs.server.VideoPlatformServer

/** The repository as HisnApp creates it, against the video platform stand-in (a plain Application: only the log is Android here). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NewPipeVideoPlatformRepositoryTest {

    /**
     * Each test gets a new repository, so paging state does not leak between tests.
     */
    private val repo: VideoPlatformRepository = NewPipeVideoPlatformRepository()

    @Test
    fun `search finds videos by title and drops channel results`() = runBlocking {
        val found = repo.searchVideos("قناة السبيل أبطال الإسلام").getOrThrow()
        assertEquals(CHANNEL, found.single { it.id == "sbAbtal0001" }.channelId)
        // No result may be a channel, which is checked by the absence of /channel/ in its URL.
        assertTrue(found.none { it.url.contains("/channel/") })
    }

    @Test
    fun `stream details carry streams, tracks and the video's facts`() = runBlocking {
        val d = repo.getStreamInfo("sbAbtal0001").getOrThrow()
        assertEquals("sbAbtal0001", d.videoId)
        assertEquals(840L, d.durationSeconds)
        assertEquals("قناة السبيل", d.channelName)
        assertEquals(CHANNEL, d.channelId)
        assertEquals(listOf("أبطال الإسلام", "قصص إسلامية", "كرتون"), d.tags)
        assertEquals(0, d.ageLimit)
        // The order is checked too: two combined audio-and-video streams come first, then two
        // video-only streams.
        assertEquals(listOf(false, false, true, true), d.videoStreams.map { it.isVideoOnly })
        assertEquals(listOf("Arabic", "English original"), d.distinctAudioTracks())
        assertEquals("ar", d.findArabicAudioStream()?.languageCode)
        // The best combined stream allowed at 720 has height 720.
        assertEquals(720, d.findBestProgressiveVideoStream(720)?.height)
        assertFalse(d.isLive || d.isShort)
    }

    @Test
    fun `channel videos come page by page from the videos tab`() = runBlocking {
        val first = repo.getChannelVideos(CHANNEL).getOrThrow()
        val all = first.toMutableList()
        // hasChannelVideosNextPage and getChannelVideosNextPage read the paging state left by the
        // previous call.
        while (repo.hasChannelVideosNextPage()) all += repo.getChannelVideosNextPage().getOrThrow()
        assertTrue(all.size > first.size)
        // No video repeats across pages.
        assertEquals(all.size, all.map { it.id }.distinct().size)
        assertTrue(all.all { it.durationSeconds > 60 }) // the videos tab: the short is on its own tab
        // Past the last page, a call returns an empty list as success, not a failure.
        assertEquals(emptyList<Any>(), repo.getChannelVideosNextPage().getOrThrow())
    }

    @Test
    fun `related videos and channel info`() = runBlocking {
        val related = repo.getRelatedVideos("sbAnbiya001").getOrThrow()
        // The video's own id is left out of its related list.
        assertTrue(related.isNotEmpty() && related.none { it.id == "sbAnbiya001" })
        val channel = repo.getChannelInfo("@alsabeel").getOrThrow()
        assertEquals(CHANNEL, channel.id)
        assertEquals("قناة السبيل", channel.name)
        assertEquals(1_250_000L, channel.subscriberCount)
        // The avatar URL points at the local server.
        assertTrue(channel.avatarUrl!!.startsWith(baseUrl))
    }

    @Test
    fun `unavailable goes to the fallback client, age-restricted and private do not, bad ids fail`() = runBlocking {
        // This video is unavailable to the first client, but the fallback supplies its title,
        // channel and both kinds of stream.
        val recovered = repo.getStreamInfo("sbMusa00001").getOrThrow()
        assertEquals("قصص الأنبياء للأطفال - قصة موسى عليه السلام", recovered.title)
        assertEquals(CHANNEL, recovered.channelId)
        assertTrue(recovered.videoStreams.isNotEmpty() && recovered.audioStreams.isNotEmpty())
        // Age-restricted and private errors come back unchanged rather than going to the fallback.
        assertTrue(repo.getStreamInfo("swKhassa001").exceptionOrNull() is AgeRestrictedContentException)
        assertTrue(repo.getStreamInfo("swPrivat001").exceptionOrNull() is PrivateContentException)
        // Unknown to both clients: the extractor's own error comes back.
        assertTrue(repo.getStreamInfo("zzzzzzzzzzz").exceptionOrNull() is ContentNotAvailableException)
        // Text that is not an id fails too, but with a different error than unavailable content.
        val malformed = repo.getStreamInfo("not a video").exceptionOrNull()
        assertTrue(malformed != null && malformed !is ContentNotAvailableException)
    }

    @Test
    fun `video and channel links normalise to the same content`() = runBlocking {
        // The input is used as the failure message. Surrounding spaces, watch URLs and youtu.be
        // links all resolve to the bare id.
        listOf("sbAnbiya002", " https://www.youtube.com/watch?v=sbAnbiya002 ", "https://youtu.be/sbAnbiya002")
            .forEach { assertEquals(it, "sbAnbiya002", repo.getStreamInfo(it).getOrThrow().videoId) }
        // A channel id, a handle with or without '@', and a /channel/ URL all resolve to the same
        // channel.
        listOf(CHANNEL, "@alsabeel", "alsabeel", "https://www.youtube.com/channel/$CHANNEL")
            .forEach { assertEquals(it, CHANNEL, repo.getChannelInfo(it).getOrThrow().id) }
    }

    @Test
    fun `short and live marking`() = runBlocking {
        val short = repo.getStreamInfo("sbShort0001").getOrThrow()
        assertTrue(short.isShort && !short.isLive)
        val live = repo.getStreamInfo("rwLive00001").getOrThrow()
        assertTrue(live.isLive && !live.isShort)
    }

    @Test
    fun `the data API gives flags only when configured`() = runBlocking {
        val ids = listOf("sbAbtal0001", "swKhassa001", "afDino00001")
        assertFalse(YouTubeDataApi.isConfigured())
        // Without a key, flagsFor returns an empty map instead of failing.
        assertEquals(emptyMap<String, VideoFlags>(), YouTubeDataApi.flagsFor(ids))
        YouTubeDataApi.apiKey = "test-key"
        // The key is set process-wide, so finally restores the BuildConfig key even when an
        // assertion fails.
        try {
            val flags = YouTubeDataApi.flagsFor(ids + "zzzzzzzzzzz")
            assertEquals(VideoFlags(madeForKids = true, ageRestricted = false), flags["sbAbtal0001"])
            assertEquals(true, flags["swKhassa001"]?.ageRestricted)
            assertEquals(false, flags["afDino00001"]?.madeForKids)
            // cached returns the flags fetched by the earlier flagsFor call.
            assertEquals(flags["afDino00001"], YouTubeDataApi.cached("afDino00001"))
        } finally {
            YouTubeDataApi.apiKey = com.obbetra.hisnkids.BuildConfig.YOUTUBE_API_KEY
        }
    }

    companion object {
        private const val CHANNEL = "UCAlSabeelKidsChannel001"
        private val server = VideoPlatformServer()
        private lateinit var baseUrl: String

        @JvmStatic
        @BeforeClass
        fun startPlatform() {
            baseUrl = server.start()
            // Set before any test runs, so each repository built per test reads the local URL.
            System.setProperty("hisnkids.platform.url", baseUrl)
        }

        @JvmStatic
        @AfterClass
        fun stopPlatform() {
            // Cleared before the server stops, so later classes do not pick up a dead URL.
            System.clearProperty("hisnkids.platform.url")
            server.stop()
        }
    }
}
