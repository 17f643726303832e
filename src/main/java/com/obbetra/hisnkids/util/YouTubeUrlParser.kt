package com.obbetra.hisnkids.util

/** Finds the video id in a shared YouTube link, or in text that holds one. */
object YouTubeUrlParser {
    private const val ID = "[A-Za-z0-9_-]{11}"

    /**
     * The lookahead rejects ids longer than 11 characters; v= may follow other query parameters of
     * a watch link.
     */
    private val linkPatterns = listOf(
        Regex("(?:youtube\\.com|youtube-nocookie\\.com)/(?:watch\\?(?:[^\\s#]*&)?v=|shorts/|embed/|live/|v/)($ID)(?![A-Za-z0-9_-])"),
        Regex("youtu\\.be/($ID)(?![A-Za-z0-9_-])"),
    )
    private val bareId = Regex("^$ID$")

    /** The 11-character video id of a watch, shorts, youtu.be or embed link, or of a bare id; null otherwise. */
    fun extractVideoId(text: String): String? {
        for (pattern in linkPatterns) {
            pattern.find(text)?.let { return it.groupValues[1] }
        }
        // Only the bare-id check trims; link patterns are found anywhere in the untrimmed text.
        val trimmed = text.trim()
        return if (bareId.matches(trimmed)) trimmed else null
    }
}
