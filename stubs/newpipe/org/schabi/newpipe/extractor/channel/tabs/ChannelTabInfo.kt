// Stand-in for the NewPipe Extractor library's ChannelTabInfo (org.schabi.newpipe.extractor.channel.tabs): the
// first page of a channel tab and the pages after it. Written from the app's calls.
package org.schabi.newpipe.extractor.channel.tabs

import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.InfoItemsPage
import org.schabi.newpipe.extractor.Page
import org.schabi.newpipe.extractor.Platform
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler

class ChannelTabInfo private constructor(val relatedItems: List<InfoItem>, val nextPage: Page?) {
    companion object {
        @JvmStatic
        fun getInfo(service: StreamingService, handler: ListLinkHandler): ChannelTabInfo {
            val page = Platform.itemsPage(Platform.get(handler.url))
            return ChannelTabInfo(page.items, page.nextPage)
        }

        @JvmStatic
        fun getMoreItems(service: StreamingService, handler: ListLinkHandler, page: Page): InfoItemsPage =
            Platform.itemsPage(Platform.get(page.url))
    }
}
