// Stand-in for the NewPipe Extractor library's ListLinkHandler (org.schabi.newpipe.extractor.linkhandler):
// the link of a list such as a channel tab. Written from the app's calls.
package org.schabi.newpipe.extractor.linkhandler

class ListLinkHandler(val url: String, val contentFilters: List<String>)
