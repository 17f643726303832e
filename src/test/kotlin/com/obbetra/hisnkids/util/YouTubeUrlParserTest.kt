/*
 * Checks that the parser pulls an 11-character video id from watch, short-link, shorts and embed
 * URLs, from a link inside other text and from a bare id with spaces, and rejects a too-short id
 * and a host other than YouTube.
 */
package com.obbetra.hisnkids.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class YouTubeUrlParserTest {

    @Test
    fun `a shared YouTube link yields its video id`() {
        val id = "sbAbtal0001"
        listOf(
            "https://www.youtube.com/watch?v=$id",
            "https://m.youtube.com/watch?feature=share&v=$id&t=30",
            "شاهد هذا https://youtu.be/$id?si=abc",
            "https://youtube.com/shorts/$id",
            "https://www.youtube-nocookie.com/embed/$id",
            "  $id ",
        ).forEach { assertEquals(it, id, YouTubeUrlParser.extractVideoId(it)) }
        assertNull(YouTubeUrlParser.extractVideoId("https://www.youtube.com/watch?v=short"))
        assertNull(YouTubeUrlParser.extractVideoId("https://example.com/watch?v=$id"))
    }
}
