// Stand-in for the NewPipe Extractor library's ChannelInfo (org.schabi.newpipe.extractor.channel): a channel's
// name, images, description, subscriber count and tabs. Written from the app's calls; getInfo asks the platform
// for the channel page of a /channel/UC… or /@handle link.
package org.schabi.newpipe.extractor.channel

import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.Platform
import org.schabi.newpipe.extractor.exceptions.ParsingException
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler
import org.schabi.newpipe.extractor.long
import org.schabi.newpipe.extractor.objects
import org.schabi.newpipe.extractor.str
import org.schabi.newpipe.extractor.strings

class ChannelInfo private constructor(
    val id: String,
    val name: String,
    val avatars: List<Image>,
    val banners: List<Image>,
    val description: String,
    val subscriberCount: Long,
    val tabs: List<ListLinkHandler>,
) {
    companion object {
        private val channelLink =
            Regex("^https?://(?:www\\.|m\\.)?youtube\\.com/(channel/UC[A-Za-z0-9_-]{22}|@[^/?#]+)(?:[/?#].*)?$")

        @JvmStatic
        fun getInfo(url: String): ChannelInfo {
            val path = channelLink.find(url.trim())?.groupValues?.get(1)
                ?: throw ParsingException("Not a channel link: $url")
            val json = Platform.get("${Platform.HOME}/$path")
            return ChannelInfo(
                id = json.str("id").orEmpty(),
                name = json.str("name").orEmpty(),
                avatars = listOfNotNull(json.str("avatar")?.let(::Image)),
                banners = listOfNotNull(json.str("banner")?.let(::Image)),
                description = json.str("description").orEmpty(),
                subscriberCount = json.long("subscribers"),
                tabs = json.objects("tabs").map { ListLinkHandler(it.str("url").orEmpty(), it.strings("filters")) },
            )
        }
    }
}
