package com.obbetra.hisnkids.util

/** The channel id ("UC" and 22 characters) of a channel URL or of an id. */
object YouTubeChannelIdentity {
    /**
     * The lookahead rejects a longer run, so "UC" followed by 23 id characters yields null.
     */
    private val channelIdPattern = Regex("(?:^|/channel/)(UC[A-Za-z0-9_-]{22})(?![A-Za-z0-9_-])")

    /** The channel id in [value], or null when it holds none. */
    fun channelId(value: String?): String? =
        value?.trim()?.let { channelIdPattern.find(it)?.groupValues?.get(1) }
}
